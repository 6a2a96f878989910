/*
 * Extracts a tool name and a JSON argument string from one text block, returning them as a kotlin.Pair,
 * or null when no name is found. parseBlock tries the StreamSanitizer.Companion name patterns in a
 * fixed order. It then takes arguments from parameter matches, an embedded balanced JSON object,
 * paired key and value matches or DSML parameters, and finally falls back to an opening tag for
 * the name. extractBalancedJson supplies the JSON block and coerce converts each single argument
 * value.
 */
package io.github.dalvatro.nyral;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class StreamSanitizerParseKt {

   // Turns a raw argument value into a JSON value when it looks like one, else keeps the raw text.
   private static final Object coerce(StreamSanitizer sanitizer, String raw) {
      // result stays raw unless Result.exceptionOrNull returns null for the parsed value.
      Object result = raw;
      String t = kotlin.text.StringsKt.trim(raw).toString();
      if (t.length() == 0) {
         return "";
      }
      char first = t.charAt(0);
      // Only text that can open a JSON value, or is exactly true, false or null, reaches the
      // tokenizer; for example "hello" returns raw at once, while "42" goes on to be parsed.
      if (first != '{' && first != '[' && first != '"' && first != '-' && !Character.isDigit(first)
            && !t.equals("true") && !t.equals("false") && !t.equals("null")) {
         return raw;
      }
      Object value;
      try {
         value = new JSONTokener(t).nextValue();
         // Objects, arrays, Integer, Long, Double and Boolean are kept; a parsed String is kept
         // too, with the text null becoming JSONObject.NULL, and any other type falls back to raw.
         boolean keep = value instanceof JSONObject || value instanceof JSONArray || value instanceof Integer
               || value instanceof Long || value instanceof Double || value instanceof Boolean;
         if (!keep) {
            if (value instanceof String) {
               if (value.equals("null")) {
                  value = JSONObject.NULL;
               }
            } else {
               value = raw;
            }
         }
      } catch (Throwable e) {
         // A parse failure is wrapped in Result.Failure instead of propagating, and then goes through the
         // Result.exceptionOrNull check below.
         value = new kotlin.Result.Failure(e);
      }

      if (!(value instanceof kotlin.Result.Failure)) {
         result = value;
      }
      return result;
   }

   // Returns the first brace-balanced {...} block, ignoring braces inside string literals.
   public static final String extractBalancedJson(StreamSanitizer sanitizer, String s) {
      // A negative start from indexOf means no opening brace, so there is no block.
      int start = kotlin.text.StringsKt.indexOf(s, '{', 0, false);
      if (start < 0) {
         return null;
      } else {
         int len = s.length();
         boolean inStr = false;
         boolean esc = false;
         int depth = 0;

         // depth counts braces only outside string literals, and esc stops an escaped quote from
         // ending one; for x {"a":"}"} y the quoted brace is skipped and {"a":"}"} is returned,
         // while a block that never closes yields null.
         for (int i = start; i < len; ++i) {
            char c = s.charAt(i);
            if (inStr) {
               if (esc) {
                  esc = false;
               } else if (c == '\\') {
                  esc = true;
               } else if (c == '"') {
                  inStr = false;
               }
            } else if (c == '"') {
               inStr = true;
            } else if (c == '{') {
               ++depth;
            } else if (c == '}') {
               --depth;
               if (depth == 0) {
                  String block = s.substring(start, i + 1);
                  return block;
               }
            }
         }

         return null;
      }
   }

   public static final kotlin.Pair<String, String> parseBlock(StreamSanitizer sanitizer, String raw) {
      try {
         String part = kotlin.text.StringsKt.trim(raw).toString();
         StreamSanitizer.Companion companion = StreamSanitizer.Companion;
         kotlin.text.MatchResult match = companion.getTOOL_NAME_TAG_RE$app_release().find(part, 0);
         String name;
         if (match != null) {
            name = kotlin.text.StringsKt.trim(match.getGroupValues().get(1)).toString();
         } else {
            name = "";
         }

         // Each later name pattern runs only while name is still empty, so INVOKE, FUNC_EQ,
         // FUNC_ATTR and FUNC_TAG follow TOOL_NAME_TAG in priority.
         if (name.length() == 0) {
            kotlin.text.MatchResult found = companion.getINVOKE_NAME_RE$app_release().find(part, 0);
            if (found != null) {
               name = kotlin.text.StringsKt.trim(found.getGroupValues().get(1)).toString();
            }
         }
         if (name.length() == 0) {
            kotlin.text.MatchResult found = companion.getFUNC_EQ_NAME_RE$app_release().find(part, 0);
            if (found != null) {
               name = kotlin.text.StringsKt.trim(found.getGroupValues().get(1)).toString();
            }
         }
         if (name.length() == 0) {
            kotlin.text.MatchResult found = companion.getFUNC_ATTR_NAME_RE$app_release().find(part, 0);
            if (found != null) {
               name = kotlin.text.StringsKt.trim(found.getGroupValues().get(1)).toString();
            }
         }
         if (name.length() == 0) {
            kotlin.text.MatchResult found = companion.getFUNC_TAG_NAME_RE$app_release().find(part, 0);
            if (found != null) {
               name = kotlin.text.StringsKt.trim(found.getGroupValues().get(1)).toString();
            }
         }

         String args;
         // Matches from EQ_PARAM_RE and ATTR_PARAM_RE are read only when StringsKt.contains holds for the part and
         // "parameter".
         if (kotlin.text.StringsKt.contains(part, "parameter", true)) {
            ArrayList params = (ArrayList) kotlin.collections.CollectionsKt.plus(kotlin.sequences.SequencesKt.toList(companion.getEQ_PARAM_RE$app_release().findAll(part, 0)),
                  kotlin.sequences.SequencesKt.toList(companion.getATTR_PARAM_RE$app_release().findAll(part, 0)));
            if (!params.isEmpty()) {
               JSONObject paramObj = new JSONObject();
               for (Object item : params) {
                  kotlin.text.MatchResult param = (kotlin.text.MatchResult) item;
                  String key = kotlin.text.StringsKt.trim(param.getGroupValues().get(1)).toString();
                  // Empty keys are skipped and a key already present is never overwritten, so the
                  // first match per key wins; if nothing is stored, args stays null for later
                  // sources.
                  if (key.length() > 0 && !paramObj.has(key)) {
                     paramObj.put(key, coerce(sanitizer, kotlin.text.StringsKt.trim(param.getGroupValues().get(2)).toString()));
                  }
               }
               if (paramObj.length() > 0) {
                  args = paramObj.toString();
               } else {
                  args = null;
               }
            } else {
               args = null;
            }
         } else {
            args = null;
         }

         // A JSON block that parses supplies args only when none were built above.
         String json = extractBalancedJson(sanitizer, part);
         if (json != null) {
            try {
               JSONObject parsed = new JSONObject(json);
               // The JSON name is used only when no pattern gave one; when StringsKt.isBlank holds for the "name"
               // field, the "tool" field is tried.
               if (name.length() == 0) {
                  name = parsed.optString("name", "");
                  if (kotlin.text.StringsKt.isBlank(name)) {
                     name = parsed.optString("tool", "");
                  }
               }

               // Precedence is arguments, then args, then the object minus name when other fields
               // exist, then the whole block; {"name":"search","q":"x"} gives {"q":"x"}, while
               // {"name":"x"} keeps the whole block.
               if (args != null) {
                  // Keep the arguments already built from parameter tags.
               } else if (parsed.has("arguments")) {
                  args = parsed.get("arguments").toString();
               } else if (parsed.has("args")) {
                  args = parsed.get("args").toString();
               } else if (parsed.has("name") && parsed.length() > 1) {
                  JSONObject obj2 = new JSONObject(json);
                  obj2.remove("name");
                  args = obj2.toString();
               } else {
                  args = json;
               }
            } catch (Throwable e) {
               // Not valid JSON; keep whatever was found so far.
            }
         }

         if (args == null) {
            // Keys and values are paired by position and cut to the shorter list, so keys a, b, c
            // with values 1, 2 give {"a":1,"b":2}; empty keys are skipped, and finding no keys
            // leaves args null.
            List keys = kotlin.sequences.SequencesKt.toList(kotlin.sequences.SequencesKt.map(companion.getARG_KEY_RE$app_release().findAll(part, 0),
                  (kotlin.jvm.functions.Function1) key -> kotlin.text.StringsKt.trim(((kotlin.text.MatchResult) key).getGroupValues().get(1)).toString()));
            List vals = kotlin.sequences.SequencesKt.toList(kotlin.sequences.SequencesKt.map(companion.getARG_VALUE_RE$app_release().findAll(part, 0),
                  (kotlin.jvm.functions.Function1) val -> kotlin.text.StringsKt.trim(((kotlin.text.MatchResult) val).getGroupValues().get(1)).toString()));
            if (!keys.isEmpty()) {
               JSONObject obj = new JSONObject();
               int count = Math.min(keys.size(), vals.size());

               for (int i = 0; i < count; ++i) {
                  if (((CharSequence) keys.get(i)).length() != 0) {
                     obj.put((String) keys.get(i), coerce(sanitizer, (String) vals.get(i)));
                  }
               }

               args = obj.toString();
            }
         }

         // DSML parameters are the last argument source, tried only when every source above left
         // args null.
         if (args == null && kotlin.text.StringsKt.contains(part, "parameter", true)) {
            List dsmlParams = kotlin.sequences.SequencesKt.toList(StreamSanitizer.Companion.getDSML_PARAM_RE$app_release().findAll(part, 0));
            if (!dsmlParams.isEmpty()) {
               JSONObject dsmlObj = new JSONObject();
               for (Object item : dsmlParams) {
                  kotlin.text.MatchResult param = (kotlin.text.MatchResult) item;
                  dsmlObj.put(kotlin.text.StringsKt.trim(param.getGroupValues().get(1)).toString(),
                        coerce(sanitizer, kotlin.text.StringsKt.trim(param.getGroupValues().get(2)).toString()));
               }
               args = dsmlObj.toString();
               if (name.length() == 0) {
                  Pattern pattern = Pattern.compile("invoke\\b[^>]*\\bname\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                  kotlin.text.MatchResult invokeMatch = new kotlin.text.Regex(pattern).find(part, 0);
                  if (invokeMatch != null) {
                     name = kotlin.text.StringsKt.trim(invokeMatch.getGroupValues().get(1)).toString();
                  }
               }
            }
         }

         // Fall back to the first opening tag that is neither a generic wrapper nor a body tag.
         if (kotlin.text.StringsKt.isBlank(name)) {
            // Tag names are lowercased with Locale.ROOT before the set checks and mapped one at a
            // time as the loop walks, stopping at the first tag outside GENERIC_SHELL and
            // BODY_TAGS.
            kotlin.sequences.Sequence tags = kotlin.sequences.SequencesKt.map(StreamSanitizer.Companion.getOPEN_TAG_RE$app_release().findAll(part, 0),
                  (kotlin.jvm.functions.Function1) tag -> ((kotlin.text.MatchResult) tag).getGroupValues().get(1).toLowerCase(Locale.ROOT));
            Iterator iterator = tags.iterator();
            String tagName;

            while (true) {
               if (!iterator.hasNext()) {
                  tagName = null;
                  break;
               }

               tagName = (String) iterator.next();
               if (!companion.getGENERIC_SHELL$app_release().contains(tagName)
                     && !companion.getBODY_TAGS$app_release().contains(tagName)) {
                  break;
               }
            }

            if (tagName != null) {
               name = tagName;
            }
         }

         // Without a name the block yields null; otherwise missing args default to the empty
         // object {}.
         if (kotlin.text.StringsKt.isBlank(name)) {
            return null;
         } else {
            name = kotlin.text.StringsKt.trim(name).toString();
            String argsOut;
            if (args == null) {
               argsOut = "{}";
            } else {
               argsOut = args;
            }

            return new kotlin.Pair<>(name, argsOut);
         }
      } catch (Throwable e) {
         // The throw only satisfies the compiler; sneakyThrow itself throws the original
         // exception.
         throw sneakyThrow(e);
      }
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
