/*
 * Builds and emits a multi-line diagnostic report about one message as its LogState changes.
 * Callers set the string fields and errorType, then call updateState, which stores the state and,
 * for some states only, assembles header, value, label/detail, state and error lines. FATAL and
 * CRITICAL reports go to IronLog.report; other states are written as Android warnings when logging
 * allows it.
 */
package velmetro;

import android.util.Log;

import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.StringFog;

public final class MessageLogger {
    /**
     * Compared against value so that a value equal to it can be shown as a fixed text instead.
     */
    public static final String emptyValue = StringFog.decrypt("", "");
    public String prefix;
    public String value;
    public String label;
    public String detail;
    public String source;
    public LogState state = LogState.IDLE;
    public ErrorType errorType = ErrorType.NONE;
    public String message;

    public MessageLogger(String message) {
        this.message = message;
    }

    /**
     * Maps the error type by ordinal: 1 formats message, value and source; 2 formats message and
     * value; 3 to 5 return fixed texts; null or any other ordinal gives null, so the report gets
     * no error line.
     */
    public final String formatStateMessage(ErrorType error) {
        if (error != null) {
            int ordinal = error.ordinal();
            if (ordinal == 1) {
                return String.format(StringFog.decrypt("",
                        ""), this.message, this.value, this.source);
            }

            if (ordinal == 2) {
                return String.format(StringFog.decrypt("",
                        ""), this.message, this.value);
            }

            if (ordinal == 3) {
                return StringFog.decrypt("", "");
            }

            if (ordinal == 4) {
                return StringFog.decrypt("", "");
            }

            if (ordinal == 5) {
                return StringFog.decrypt("", "");
            }
        }

        return null;
    }

    /**
     * Stores the new state and resets errorType to NONE unless the target is UNKNOWN, so an
     * earlier error type survives only a move to UNKNOWN. A report is built only for ordinals 3, 4
     * and 5; ordinals 1 and 2 read the clock and discard it, and any other ordinal returns at
     * once. Example: ordinal 2 updates state and errorType but logs nothing.
     */
    public final void updateState(LogState targetState) {
        this.state = targetState;
        LogState unknown = LogState.UNKNOWN;
        if (targetState != unknown) {
            this.errorType = ErrorType.NONE;
        }

        int ordinal = targetState.ordinal();
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    if (ordinal != 4 && ordinal != 5) {
                        return;
                    }
                } else {
                    // Ordinal 3 reads the clock, discards it, then falls through to the same
                    // report as ordinals 4 and 5.
                    System.currentTimeMillis();
                }

                // A message equal to this decrypted text produces no report at all; the state
                // change still stands.
                if (!this.message.equals(StringFog.decrypt("", ""))) {
                    StringBuilder report = new StringBuilder();
                    StringBuilder header = new StringBuilder();
                    String title = LogFormatter.format("", "",
                            new StringBuilder().append(StringFog.decrypt("", ""))
                            .append(this.message));
                    // The header is the formatted title, then the prefix and a space when prefix
                    // is set, then a fixed suffix and a newline.
                    report.append(header.append((this.prefix != null ? title + this.prefix + " " : title)
                            + StringFog.decrypt("", "")).append("\n").toString());
                    String currentMessage = this.message;
                    String pairLine = null;
                    String currentValue;
                    String valueLine;
                    // The value line needs both message and value; a value equal to emptyValue is
                    // swapped for a fixed text unless the state is CRITICAL, where the raw value
                    // is printed.
                    if (currentMessage != null && (currentValue = this.value) != null) {
                        String shownValue = currentValue.equals(emptyValue) && this.state != LogState.CRITICAL
                                ? StringFog.decrypt("", "") : currentValue;
                        valueLine = ConfigFormatter.format("", "", new StringBuilder().append(this.message), shownValue);
                    } else {
                        valueLine = null;
                    }

                    if (valueLine != null) {
                        report.append(valueLine.concat("\n"));
                    }

                    // The label and detail line appears only when both are non-null; otherwise the
                    // report skips it.
                    if (this.label != null && this.detail != null) {
                        pairLine = StringFog.decrypt("", "") + this.label
                                + StringFog.decrypt("", "") + this.detail;
                    }

                    if (pairLine != null) {
                        report.append(pairLine.concat("\n"));
                    }

                    StringBuilder stateLine = new StringBuilder()
                            .append(StringFog.decrypt("", ""));
                    LogState currentState = this.state;
                    // UNKNOWN is printed as a fixed text rather than its enum name; every other
                    // state uses name().
                    report.append(stateLine.append(currentState == unknown ? StringFog.decrypt("", "")
                            : currentState.name()).append("\n").toString());
                    // FATAL and CRITICAL reports carry no error line and go through
                    // IronLog.report; other states append the formatted error type, if any, and
                    // log at warning level.
                    if (this.state != LogState.FATAL && this.state != LogState.CRITICAL) {
                        String errorText = this.formatStateMessage(this.errorType);
                        if (errorText != null) {
                            report.append(StringFog.decrypt("", "") + errorText);
                        }

                        String text = report.toString();
                        String tag = StringFog.decrypt("", "");
                        // The warning is written when IronLog is enabled or, if not, when the
                        // logger allows WARNING; otherwise it is dropped.
                        if (IronLog.isEnabled()) {
                            Log.w(IronLog.tagFor(tag), text);
                        } else if (IronLog.getLogger().shouldPrintLog(ISAdQualityLogLevel.WARNING)) {
                            Log.w(IronLog.tagFor(tag), text);
                        }
                    } else {
                        String tag = StringFog.decrypt("", "");
                        IronLog.report(tag, tag, report.toString(), true);
                    }
                }
            } else {
                System.currentTimeMillis();
            }
        } else {
            System.currentTimeMillis();
        }

    }
}
