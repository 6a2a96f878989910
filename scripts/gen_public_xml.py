#!/usr/bin/env python3
"""Rewrites src/main/res/values/public.xml: one <public/> for each resource that res/ defines,
pinned to its value in the first commit's hand-written R.java. Run after adding resources."""
import os
import re
import sys

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
r_java = open(os.path.join(base, "src/main/java/io/github/dalvatro/nyral/R.java"), encoding="utf-8").read()
ids = {}
for cls, body in re.findall(r"class (\w+) \{ private \w+\(\) \{\}(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"int (\w+) = (\d+);", body):
        ids[(cls, name)] = int(value)

res = os.path.join(base, "src/main/res")
defined = set()
for folder in os.listdir(res):
    kind = folder.split("-")[0]
    for f in os.listdir(os.path.join(res, folder)):
        path = os.path.join(res, folder, f)
        if kind != "values":
            defined.add((kind, os.path.splitext(f)[0]))
        elif f != "public.xml":
            text = open(path, encoding="utf-8").read()
            for tag, attr_type, name in re.findall(r'<(string|color|style|item)(?: type="(\w+)")? name="([\w.]+)"', text):
                if tag != "item" or attr_type:
                    defined.add((attr_type or tag, name.replace(".", "_")))

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
for kind, name in sorted(defined):
    if (kind, name) not in ids:  # a resource that R.java lacks takes an id aapt picks
        print("not in R.java, left unpinned: %s/%s" % (kind, name))
        continue
    xml_name = name
    if kind == "style":
        xml_name = re.sub(r"_", ".", name)
    lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (kind, xml_name, ids[(kind, name)]))
lines.append("</resources>")
open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8").write("\n".join(lines) + "\n")
