/*
 * Validates JSON syntax by recursive descent over text, moving index past each accepted token and
 * building nothing. text must hold a String before any call. parseValue dispatches on the next
 * non-whitespace character, while peekChar, consumeChar and consumeLiteral do the matching against
 * the shared index. It returns true as soon as one value ends, whatever text follows, and a false
 * result leaves index where matching stopped.
 */
package app.ui

/**
 * Strict JSON checker over a string: text holds the JSON text and index the read position.
 */
class JsonScanner {
	var text: Any? = null

	var index = 0

	constructor() {}

	/**
	 * Does not check what follows, so in "trueX" it accepts true and leaves index at X.
	 */
	fun consumeLiteral(s: String): Boolean {
		val json = text as String
		return if (json.startsWith(s, this.index)) {
			this.index += s.length
			true
		} else {
			false
		}
	}

	fun peekChar(): Char {
		val json = text as String
		// Past either end it returns NUL, which no accepted set contains, so every scan loop stops
		// there.
		return if (this.index >= 0 && this.index < json.length) {
			json[this.index]
		} else {
			'\u0000'
		}
	}

	fun skipWhitespace() {
		while (peekChar() in WHITESPACE) {
			this.index++
		}
	}

	fun parseString(): Boolean {
		val json = text as String
		if (!consumeChar('"')) {
			return false
		}
		while (this.index < json.length) {
			val charAt = json[this.index++]
			if (charAt == '"') {
				return true
			}
			if (charAt < ' ') {
				return false
			} else if (charAt == '\\') {
				if (this.index >= json.length) {
					return false
				}
				val charAt2 = json[this.index++]
				if (charAt2 == '"' ||
					charAt2 == '/' ||
					charAt2 == '\\' ||
					charAt2 == 'b' ||
					charAt2 == 'f' ||
					charAt2 == 'n' ||
					charAt2 == 'r' ||
					charAt2 == 't'
				) {
					continue
				} else if (charAt2 != 'u') {
					return false
				} else {
					// Exactly four hex digits must follow the u escape; one bad digit fails the
					// whole string.
					for (i in 0..3) {
						if (peekChar() !in HEX_DIGITS) {
							return false
						}
						this.index++
					}
				}
			}
		}
		return false
	}

	fun consumeChar(c: Char): Boolean {
		if (peekChar() == c) {
			this.index++
			return true
		}
		return false
	}

	// Checks that one JSON value starts at the current position; nesting depth is limited.
	fun parseValue(depth: Int): Boolean {
		// Once depth exceeds MAX_DEPTH, validation fails, which bounds the recursion on deeply nested
		// input.
		if (depth > MAX_DEPTH) {
			// Starting from depth 0, 65 nested empty arrays pass and 66 fail.
			return false
		}
		skipWhitespace()
		val peekChar = peekChar()
		if (peekChar == '{') {
			this.index++
			skipWhitespace()
			if (consumeChar('}')) {
				return true
			}
			// A trailing comma as in {"a":1,} fails, since the loop then needs another key string.
			while (parseString()) {
				skipWhitespace()
				if (!consumeChar(':') || !parseValue(depth + 1)) {
					return false
				}
				skipWhitespace()
				if (consumeChar('}')) {
					return true
				}
				if (!consumeChar(',')) {
					return false
				}
				skipWhitespace()
			}
			return false
		}
		if (peekChar == '[') {
			this.index++
			skipWhitespace()
			if (consumeChar(']')) {
				return true
			}
			while (true) {
				// [1,] fails the same way, because parseValue rejects ']'.
				if (parseValue(depth + 1)) {
					skipWhitespace()
					if (consumeChar(']')) {
						break
					}
					if (!consumeChar(',')) {
						return false
					}
					continue
				}
				return false
			}
			return true
		}
		if (peekChar == '"') {
			return parseString()
		}
		if (peekChar == 't') {
			return consumeLiteral("true")
		}
		if (peekChar == 'f') {
			return consumeLiteral("false")
		}
		if (peekChar == 'n') {
			return consumeLiteral("null")
		}
		// For example, 01 accepts 0 and stops at 1, while -.5 and 1. fail for lack of a digit.
		if (peekChar != '-' && (peekChar !in '0'..'9')) {
			return false
		}
		consumeChar('-')
		if (!consumeChar('0')) {
			if (peekChar() !in '1'..'9') {
				return false
			}
			while (peekChar() in '0'..'9') {
				this.index++
			}
		}
		if (consumeChar('.')) {
			if (peekChar() !in '0'..'9') {
				return false
			}
			while (peekChar() in '0'..'9') {
				this.index++
			}
		}
		if (!consumeChar('e') && !consumeChar('E')) {
			return true
		}
		// The exponent takes one optional sign, so 1e+5 passes and 1e fails.
		if (!consumeChar('+')) {
			consumeChar('-')
		}
		if (peekChar() !in '0'..'9') {
			return false
		}
		while (peekChar() in '0'..'9') {
			this.index++
		}
		return true
	}

	companion object {
		private const val MAX_DEPTH = 64

		private const val WHITESPACE = " \t\r\n"

		private const val HEX_DIGITS = "0123456789abcdefABCDEF"
	}
}
