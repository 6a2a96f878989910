/*
 * Decides how a streaming sanitizer should treat buffered text that starts like markup: pipe
 * markers, bracket tags, angle tags or tags followed by JSON. classify looks at the start of the
 * sanitizer's buffer and returns SHELL, PLAIN for ordinary text, or NEED_MORE when too few
 * characters have arrived to decide. readTagName, isShell, isShellPrefix and looksLikeJsonTag all
 * serve classify. blockLooksComplete separately checks whether a captured block has reached a
 * closing form. Shell names come from the companion's SHELL_TAGS plus the sanitizer's own extra
 * set, and BODY_TAGS names are exempt from the looser fallback rules.
 */
package io.github.dalvatro.nyral;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

public final class StreamSanitizerClassifyKt {

   public static final boolean blockLooksComplete(StreamSanitizer sanitizer, CharSequence s) {
      String t = s.toString();
      StreamSanitizer.Companion companion = StreamSanitizer.Companion;
      // A hit from the companion's CLOSE_SHELL_RE check settles the result at once.
      if (companion.getCLOSE_SHELL_RE$app_release().containsMatchIn(t)) {
         return true;
      }
      // Bracket closers are scanned only when a '[' occurs at all; finding any BRACKET_CLOSE
      // string, ignoring case, counts as complete.
      if (StringsKt.contains(t, '[', false)) {
         for (String close : companion.getBRACKET_CLOSE$app_release()) {
            if (StringsKt.contains(t, close, true)) {
               return true;
            }
         }
      }

      // For text containing DSML, only these two closing-tag regexes apply, and if neither matches
      // the method returns false without trying the tag or JSON checks. Each regex allows up to 24
      // characters other than angle brackets between "</" and the tag word.
      if (StringsKt.contains(t, "DSML", true)) {
         if (new Regex("<\\s*/[^<>]{0,24}tool_calls\\s*>", RegexOption.IGNORE_CASE).containsMatchIn(t)) {
            return true;
         }
         if (new Regex("<\\s*/[^<>]{0,24}invoke\\s*>", RegexOption.IGNORE_CASE).containsMatchIn(t)) {
            return true;
         }
      } else {
         // Tag names come from OPEN_TAG_RE group 1, lower-cased, with BODY_TAGS removed, so body
         // tags never hold back completion.
         List<String> openTags = SequencesKt.toList(SequencesKt.filter(
               SequencesKt.map(companion.getOPEN_TAG_RE$app_release().findAll(t, 0),
                     match -> match.getGroupValues().get(1).toLowerCase(Locale.ROOT)),
               tag -> !StreamSanitizer.Companion.getBODY_TAGS$app_release().contains(tag)));
         // Complete once every non-body open tag is self-closed or has a matching close tag.
         allClosed: {
            // With no non-body open tags this check is skipped, and only the balanced JSON test
            // below can succeed.
            if (!openTags.isEmpty()) {
               Set<String> selfClosed = SequencesKt.toSet(SequencesKt.map(
                     companion.getSELF_CLOSE_TAG_RE$app_release().findAll(t, 0),
                     match -> match.getGroupValues().get(1).toLowerCase(Locale.ROOT)));
               for (String tag : openTags) {
                  if (!selfClosed.contains(tag)) {
                     // Pattern.quote keeps every character of the tag name literal, and the
                     // pattern allows whitespace, so "< / Tool >" closes "tool" without regard to
                     // case.
                     String closePattern = "<\\s*/\\s*" + Pattern.quote(tag) + "\\s*>";
                     if (!new Regex(closePattern, RegexOption.IGNORE_CASE).containsMatchIn(t)) {
                        // A single unclosed tag abandons the tag check, but the balanced JSON test
                        // still runs.
                        break allClosed;
                     }
                  }
               }
               // The text must also contain a newline, '}' or '>'. For example, "<tool>x</tool>"
               // passes because of its '>'.
               if (StringsKt.contains(t, '\n', false) || StringsKt.contains(t, '}', false) || StringsKt.contains(t, '>', false)) {
                  return true;
               }
            }
         }

         String balanced = StreamSanitizerParseKt.extractBalancedJson(sanitizer, t);
         if (balanced != null) {
            // end points just past the first occurrence of the balanced text in t.
            int end = StringsKt.indexOf(t, balanced, 0, false) + balanced.length();
            String tail = t.substring(end);
            String tmp = StringsKt.trim((CharSequence) tail).toString();
            // Example: "{\"a\":1}\n" leaves the tail "\n" and gives true. "{\"a\":1} x" has a tail
            // that starts with a space and gives false. "{\"a\":1}\n</x>" trims to "</x>" and also
            // gives false.
            if (!StringsKt.startsWith(tmp, "[/", false) && !StringsKt.startsWith(tmp, "</", false) && (StringsKt.isBlank(tail) || StringsKt.startsWith(tail, "\n", false))) {
               return true;
            }
         }
      }
      return false;
   }

   public static final Cls classify(StreamSanitizer sanitizer, boolean isFinal) {
      // Fewer than two characters can't be classified, so the buffer waits unless this is the
      // final call, when it counts as plain.
      if (sanitizer.getBuf$app_release().length() < 2) {
         return isFinal ? Cls.PLAIN : Cls.NEED_MORE;
      } else if (sanitizer.getBuf$app_release().charAt(0) == '<' && (sanitizer.getBuf$app_release().charAt(1) == '\uff5c' || sanitizer.getBuf$app_release().charAt(1) == '|' || sanitizer.getBuf$app_release().charAt(1) == '/' && sanitizer.getBuf$app_release().length() >= 3 && (sanitizer.getBuf$app_release().charAt(2) == '\uff5c' || sanitizer.getBuf$app_release().charAt(2) == '|'))) {
         // Pipe-delimited marker: only the DSML ones count as shell.
         String up = sanitizer.getBuf$app_release().substring(0, Math.min(sanitizer.getBuf$app_release().length(), 16));
         // Up to 16 leading characters are checked, with fullwidth U+FF5C turned into '|', so both
         // pipe forms match the same prefixes.
         String head = StringsKt.replace(up, '\uff5c', '|', false);
         if (!StringsKt.startsWith(head, "<|DSML", false) && !StringsKt.startsWith(head, "</|DSML", false)) {
            // A non-DSML pipe marker waits until the buffer reaches 9 characters. For example,
            // "<|abc" waits when the call is not final, while 9 or more characters without the
            // DSML prefix count as PLAIN.
            return head.length() >= 9 || isFinal ? Cls.PLAIN : Cls.NEED_MORE;
         } else {
            return Cls.SHELL;
         }
      } else {
         char revChar = sanitizer.getBuf$app_release().charAt(1);
         String name;
         // In the bracket form, the name is the trimmed, lower-cased text after '[' with one
         // leading '/' removed, so "[/Tool]" and "[tool]" give the same name.
         if (sanitizer.getBuf$app_release().charAt(0) == '[') {
            int closeIdx = StringsKt.indexOf(sanitizer.getBuf$app_release(), ']', 0, false);
            String inner;
            if (closeIdx < 0) {
               inner = sanitizer.getBuf$app_release().substring(1);
               name = StringsKt.trim((CharSequence) inner).toString().toLowerCase(Locale.ROOT);
               name = StringsKt.removePrefix(name, "/");
               // Without a ']' yet, a partial name that could still grow into a shell name gives
               // SHELL, and so does an empty name, as in "[ ". Otherwise the buffer waits until
               // the final call or until it passes 96 characters.
               if (isShellPrefix(sanitizer, name)) {
                  return Cls.SHELL;
               } else {
                  return isFinal || sanitizer.getBuf$app_release().length() > 96 ? Cls.PLAIN : Cls.NEED_MORE;
               }
            } else {
               inner = sanitizer.getBuf$app_release().substring(1, closeIdx);
               name = StringsKt.trim((CharSequence) inner).toString().toLowerCase(Locale.ROOT);
               name = StringsKt.removePrefix(name, "/");
               // Once ']' is present, only an exact shell name counts.
               return isShell(sanitizer, name) ? Cls.SHELL : Cls.PLAIN;
            }
         } else if (revChar == '/') {
            name = readTagName(sanitizer, 2);
            // A null name means the buffer ended mid-name or the name ran past 24 characters. On
            // the final call, the whole rest of the buffer is tested as a shell prefix instead.
            if (name == null) {
               if (isFinal) {
                  name = sanitizer.getBuf$app_release().substring(2).toLowerCase(Locale.ROOT);
                  return isShellPrefix(sanitizer, name) ? Cls.SHELL : Cls.PLAIN;
               } else {
                  return Cls.NEED_MORE;
               }
            } else if (isShell(sanitizer, name)) {
               return Cls.SHELL;
            } else {
               // Any other non-empty closing name outside BODY_TAGS is still SHELL, as in
               // "</foo>", while an empty name, as in "</>" or "</ x", gives PLAIN.
               return name.length() > 0 && !StreamSanitizer.Companion.getBODY_TAGS$app_release().contains(name) ? Cls.SHELL : Cls.PLAIN;
            }
         } else if (!Character.isLetter(revChar)) {
            // A second character that is not a letter, as in "< x" or "<3", can't start a tag
            // name, so the result is PLAIN.
            return Cls.PLAIN;
         } else {
            name = readTagName(sanitizer, 1);
            if (name == null) {
               if (isFinal) {
                  name = sanitizer.getBuf$app_release().substring(1).toLowerCase(Locale.ROOT);
                  return isShellPrefix(sanitizer, name) ? Cls.SHELL : Cls.PLAIN;
               } else {
                  return Cls.NEED_MORE;
               }
            } else if (isShell(sanitizer, name)) {
               return Cls.SHELL;
            } else {
               // An open tag outside the shell sets is SHELL only when it is not a body tag and
               // JSON follows its first '>'. For example, "<foo>{" is SHELL and "<foo>hi" is
               // PLAIN.
               return !StreamSanitizer.Companion.getBODY_TAGS$app_release().contains(name) && looksLikeJsonTag(sanitizer) ? Cls.SHELL : Cls.PLAIN;
            }
         }
      }
   }

   private static final boolean isShell(StreamSanitizer sanitizer, String name) {
      // The extra set is consulted only when it is non-empty. contains is an exact match, so
      // callers pass lower-cased names.
      return StreamSanitizer.Companion.getSHELL_TAGS$app_release().contains(name) || !sanitizer.getExtraShellSet$app_release().isEmpty() && sanitizer.getExtraShellSet$app_release().contains(name);
   }

   private static final boolean isShellPrefix(StreamSanitizer sanitizer, String name) {
      // An empty name is a prefix of every tag, so the method returns true without scanning.
      if (name.length() == 0) {
         return true;
      }
      for (String tag : StreamSanitizer.Companion.getSHELL_TAGS$app_release()) {
         // This is a case-sensitive test of whether a known tag begins with the partial name, so
         // "to" matches any tag that starts with "to".
         if (StringsKt.startsWith(tag, name, false)) {
            return true;
         }
      }
      if (sanitizer.getExtraShellSet$app_release().isEmpty()) {
         return false;
      }
      for (String tag : sanitizer.getExtraShellSet$app_release()) {
         if (StringsKt.startsWith(tag, name, false)) {
            return true;
         }
      }
      return false;
   }

   // True when the first tag is followed, after whitespace, by a JSON object or array.
   private static final boolean looksLikeJsonTag(StreamSanitizer sanitizer) {
      // Only the first '>' in the buffer is considered, and if there is none, JSON can't be
      // confirmed yet.
      int gt = StringsKt.indexOf(sanitizer.getBuf$app_release(), '>', 0, false);
      if (gt < 0) {
         return false;
      } else {
         int j;
         for (j = gt + 1; j < sanitizer.getBuf$app_release().length() && (sanitizer.getBuf$app_release().charAt(j) == ' ' || sanitizer.getBuf$app_release().charAt(j) == '\n' || sanitizer.getBuf$app_release().charAt(j) == '\r' || sanitizer.getBuf$app_release().charAt(j) == '\t'); ++j) {
         }

         // Whitespace alone after the '>' gives false, so "<foo>\n" is not yet shell while
         // "<foo>\n {" is.
         return j < sanitizer.getBuf$app_release().length() && (sanitizer.getBuf$app_release().charAt(j) == '{' || sanitizer.getBuf$app_release().charAt(j) == '[');
      }
   }

   // Lower-cased tag name from start; "" when there is none, null when the buffer ends first or the name runs too long.
   private static final String readTagName(StreamSanitizer sanitizer, int start) {
      StringBuilder sb = new StringBuilder();

      for (int i = start; i < sanitizer.getBuf$app_release().length(); ++i) {
         char c = sanitizer.getBuf$app_release().charAt(i);
         // Any of these delimiters ends the name. Reaching one before any name character returns
         // "", which classify treats as nameless.
         if (c == ' ' || c == '\t' || c == '/' || c == '>' || c == '\n' || c == '\r' || c == '=') {
            if (sb.length() == 0) {
               return "";
            }

            return sb.toString().toLowerCase(Locale.ROOT);
         }

         // A new '<' before any name character gives "", but after some characters it gives null,
         // the same as an unfinished name.
         if (c == '<') {
            return sb.length() == 0 ? "" : null;
         }

         sb.append(c);
         // A name longer than 24 characters returns null, which classify handles like a name that
         // has not ended.
         if (sb.length() > 24) {
            return null;
         }
      }

      // The buffer ran out before a delimiter, so the name may still grow.
      return null;
   }
}
