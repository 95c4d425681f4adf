// Replacement for the app's backend, which cannot be reached here: a tiny JSON reader/writer.
// Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double.
package tripserver;

import java.util.*;

/**
 * Parses JSON with one cursor over the text, recursing through value(), and writes maps,
 * collections, numbers and booleans back, with other objects as quoted strings.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) { this.s = s; }

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i < p.s.length()) throw new IllegalArgumentException("trailing text at " + p.i);
		return v;
	}

	private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

	private Object value() {
		ws();
		if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++; ws();
			if (s.charAt(i) == '}') { i++; return m; }
			while (true) {
				ws(); String k = str(); ws(); expect(':');
				m.put(k, value()); ws();
				if (s.charAt(i++) == '}') return m;
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++; ws();
			if (s.charAt(i) == ']') { i++; return l; }
			while (true) {
				l.add(value()); ws();
				if (s.charAt(i++) == ']') return l;
			}
		}
		if (c == '"') return str();
		if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
		if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
		if (s.startsWith("null", i)) { i += 4; return null; }
		// Laxer than strict JSON: any run of sign, digit, dot and exponent characters is read as a
		// number, so "007" gives Long 7 and "+5" gives Double 5.0.
		int st = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String n = s.substring(st, i);
		if (n.isEmpty()) throw new IllegalArgumentException("bad value at " + st);
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1)); }

	private String str() {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"') return b.toString();
			if (c != '\\') { b.append(c); continue; }
			char e = s.charAt(i++);
			int k = "bfnrt".indexOf(e);
			if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
			else b.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : e);
		}
	}

	static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder b, Object v) {
		if (v == null) b.append("null");
		else if (v instanceof Map) {
			b.append('{'); boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) b.append(',');
				first = false;
				quote(b, e.getKey()); b.append(':'); write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof Collection) {
			b.append('['); boolean first = true;
			for (Object o : (Collection<Object>) v) { if (!first) b.append(','); first = false; write(b, o); }
			b.append(']');
		} else if (v instanceof Number || v instanceof Boolean) b.append(v);
		else quote(b, v.toString());
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}

	/** Builds an object from key/value pairs; pairs with a null value are left out. */
	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) if (kv[k + 1] != null) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object v) { return v instanceof Map ? (Map<String, Object>) v : null; }

	@SuppressWarnings("unchecked")
	static List<Object> arr(Object v) { return v instanceof List ? (List<Object>) v : new ArrayList<>(); }

	static String str(Map<String, Object> m, String k) { Object v = m == null ? null : m.get(k); return v == null ? null : v.toString(); }
}
