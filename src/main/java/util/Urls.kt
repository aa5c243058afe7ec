package util

/** Links of the app's pages and the address of the encyclopedia server. */
object Urls {
    /** Setting (system property) naming the encyclopedia server; the start command sets it. */
    const val WIKI_URL_SETTING = "scanner.wiki.url"

    @JvmStatic
    val deepLinkUrlForBreedList: String = "https://scanner.quarinex.com/breeds"

    @JvmStatic
    fun deepLinkUrlForBreed(key: String): String = "$deepLinkUrlForBreedList/$key"

    /** Base URL of the encyclopedia server for a language (the language goes in as a query parameter). */
    @JvmStatic
    fun wikiApiUrl(language: String): String =
        (System.getProperty(WIKI_URL_SETTING) ?: "http://127.0.0.1:8766") + "/w/api.php?lang=$language&"

    @JvmStatic
    fun breedImageUrl(name: String): String =
        (System.getProperty(WIKI_URL_SETTING) ?: "http://127.0.0.1:8766") + "/images/$name.png"
}
