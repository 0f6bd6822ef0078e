/*
 * Lists the kana rows from あ to わ, with UNRECOGNIZED for a row the code does not know.
 */
package jp.co.obnoto.mangapark.data.model

/** The kana rows a voice actor is looked up by (radio tab); [id] is the row's label. */
enum class InitialChar(val id: String) {
    A("あ"), KA("か"), SA("さ"), TA("た"), NA("な"), HA("は"), MA("ま"), YA("や"), RA("ら"), WA("わ"),
    UNRECOGNIZED("")
}
