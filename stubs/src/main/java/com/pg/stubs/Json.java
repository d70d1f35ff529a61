/*
 * Plain JSON text for the main server's answers (strings, nulls and flat objects are all it sends).
 */
package com.pg.stubs;

import java.util.Collection;
import java.util.Map;
import java.util.StringJoiner;

final class Json {

	private Json() {
	}

	static String object(Map<String, ?> fields) {
		StringJoiner out = new StringJoiner(",", "{", "}");
		fields.forEach((name, value) -> out.add(string(name) + ":" + value(value)));
		return out.toString();
	}

	static String array(Collection<?> values) {
		StringJoiner out = new StringJoiner(",", "[", "]");
		values.forEach(value -> out.add(value(value)));
		return out.toString();
	}

	private static String value(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		return string(value.toString());
	}

	static String string(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		return out.append('"').toString();
	}
}
