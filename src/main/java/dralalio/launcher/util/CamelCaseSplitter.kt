package dralalio.launcher.util

object CamelCaseSplitter {

    /**
     * @param s            The camel case string we want to split
     * @param splitBeforeUpperCase if true and the string contains a lower case letter, words are
     * also split before upper case letters
     * @return A string with spaces inserted where needed, and the first
     * character is Upper case
     */
    fun splitCamelCase(s: CharSequence, splitBeforeUpperCase: Boolean): CharSequence {
        // The extra one leaves room for a single inserted space; further insertions just grow the
        // buffer.
        val sb = StringBuilder(s.length + 1)
        // Starting as if after whitespace capitalises the first letter.
        var previousWhitespace = true
        var previousNumber = false
        // This stays true when splitBeforeUpperCase is false, which turns off splitting before upper case
        // letters.
        var onlyContainsUpperCaseWithDigits = true
        if (splitBeforeUpperCase) {
            for (i in 0 until s.length) {
                val c = s[i]
                if (Character.isLetter(c) && Character.isLowerCase(c)) {
                    onlyContainsUpperCaseWithDigits = false
                    break
                }
            }
        }
        // With splitBeforeUpperCase true, "fooBar_baz" gives "Foo Bar Baz" and "HTTP2" gives "Http 2".
        for (i in 0 until s.length) {
            val c = s[i]
            if (Character.isDigit(c)) {
                if (!previousWhitespace && !previousNumber) {
                    sb.append(' ')
                }
                sb.append(c)
                previousNumber = true
                continue
            } else if (c == '_' || c == '-' || c == '.' || c == ' ') {
                if (!previousWhitespace) {
                    sb.append(' ')
                    previousWhitespace = true
                }
                continue
            }
            if (!onlyContainsUpperCaseWithDigits && !previousWhitespace && c.isUpperCase()) {
                sb.append(' ')
                previousWhitespace = true
            }
            if (previousWhitespace) {
                // Upper case first char
                sb.append(c.toUpperCase())
            } else {
                // Lower case next chars
                sb.append(c.toLowerCase())
            }
            previousWhitespace = false
            previousNumber = false
        }
        return sb
    }
}
