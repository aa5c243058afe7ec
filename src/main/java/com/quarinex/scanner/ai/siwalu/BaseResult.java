package com.quarinex.scanner.ai.siwalu;

import java.io.Serializable;

/** The base of the results of the recognition engine. */
public abstract class BaseResult implements Serializable {
    private static final long serialVersionUID = 1L;
}
