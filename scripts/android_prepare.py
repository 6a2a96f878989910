#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Links every source file of src/main/java into target/app-src, except the files named in
   build-excluded.txt (first-commit files that can't be built yet).
2. Unpacks the AARs that maven-dependency-plugin copied: their classes go to target/classes
   (test AARs to target/test-classes), their res/ to the aapt run.
3. Runs Debian's aapt once over the app's res/ and every AAR's res/ and assets/, writes the AAR
   packages' R classes, and swaps resource type ids 01 and 02 (the app's R pins anim to 01, which
   aapt v1 keeps for attr).
4. Writes Robolectric's test_config.properties.
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "io.github.dalvatro.nyral"
ANIM_TYPE, TEMP_TYPE = 0x01, 0x02


def link_sources(base, target):
    src = os.path.join(base, "src/main/java")
    out = os.path.join(target, "app-src")
    excluded = set()
    listing = os.path.join(base, "build-excluded.txt")
    if os.path.exists(listing):
        for line in open(listing, encoding="utf-8"):
            line = line.split("#", 1)[0].strip()
            if line:
                excluded.add(line)
    missing = [e for e in excluded if not os.path.exists(os.path.join(src, e))]
    if missing:
        sys.exit("build-excluded.txt names files that don't exist: %s" % missing)
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            rel = os.path.relpath(path, src)
            if rel in excluded:
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(path, dest)


def unpack_aars(target, kind, classes_dir):
    aar_dir = os.path.join(target, "aars", kind)
    unpacked = []
    if not os.path.isdir(aar_dir):
        return unpacked
    for aar in sorted(os.listdir(aar_dir)):
        if not aar.endswith(".aar"):
            continue
        dest = os.path.join(target, "aar-unpacked", aar[:-4])
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
            z.extractall(dest)
        jars = [os.path.join(dest, "classes.jar")]
        libs = os.path.join(dest, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for info in z.infolist():
                        if info.filename.endswith(".class") and not info.filename.startswith("META-INF/"):
                            z.extract(info, classes_dir)
        fix_aar_values(dest)
        unpacked.append(dest)
    return unpacked


def fix_aar_values(aar):
    """aapt v1 lacks aapt2's <id name/> shorthand and attrs newer than API 29."""
    values = os.path.join(aar, "res", "values")
    if not os.path.isdir(values):
        return
    for name in os.listdir(values):
        path = os.path.join(values, name)
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r"<id name=", '<item type="id" name=', text)
        fixed = re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", fixed)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)


def aar_package(aar):
    manifest = open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def has_r(aar):
    r_txt = os.path.join(aar, "R.txt")
    return os.path.exists(r_txt) and os.path.getsize(r_txt) > 0


def swap_id(v):
    t = (v >> 16) & 0xFF
    if v >> 24 == 0x7F and t in (ANIM_TYPE, TEMP_TYPE):
        return (v & 0xFF00FFFF) | ((TEMP_TYPE if t == ANIM_TYPE else ANIM_TYPE) << 16)
    return v


REF_TYPES = (0x01, 0x02, 0x07, 0x08)


def swap_value(buf, off):
    """Res_value at off: size u16, res0 u8, dataType u8, data u32."""
    if buf[off + 3] in REF_TYPES:
        (data,) = struct.unpack_from("<I", buf, off + 4)
        struct.pack_into("<I", buf, off + 4, swap_id(data))


def swap_u32(buf, off):
    (v,) = struct.unpack_from("<I", buf, off)
    struct.pack_into("<I", buf, off, swap_id(v))


def patch_arsc(data):
    buf = bytearray(data)
    _, header_size, size = struct.unpack_from("<HHI", buf, 0)
    pos = header_size
    while pos < size:
        ctype, chead, csize = struct.unpack_from("<HHI", buf, pos)
        if ctype == 0x0200:
            patch_package(buf, pos, chead, csize)
        pos += csize
    return bytes(buf)


def patch_package(buf, start, head, size):
    type_strings = struct.unpack_from("<I", buf, start + 8 + 4 + 256)[0]
    pool = start + type_strings
    pool_head = struct.unpack_from("<H", buf, pool + 2)[0]
    offsets = pool + pool_head
    a, b = struct.unpack_from("<II", buf, offsets)
    struct.pack_into("<II", buf, offsets, b, a)
    pos = start + head
    end = start + size
    while pos < end:
        ctype, chead, csize = struct.unpack_from("<HHI", buf, pos)
        if ctype in (0x0201, 0x0202):
            tid = buf[pos + 8]
            if tid in (ANIM_TYPE, TEMP_TYPE):
                buf[pos + 8] = TEMP_TYPE if tid == ANIM_TYPE else ANIM_TYPE
        if ctype == 0x0201:
            count, entries_start = struct.unpack_from("<II", buf, pos + 12)
            for i in range(count):
                (eoff,) = struct.unpack_from("<I", buf, pos + chead + 4 * i)
                if eoff == 0xFFFFFFFF:
                    continue
                e = pos + entries_start + eoff
                esize, eflags = struct.unpack_from("<HH", buf, e)
                if eflags & 0x0001:
                    swap_u32(buf, e + 8)
                    (mcount,) = struct.unpack_from("<I", buf, e + 12)
                    m = e + esize
                    for _ in range(mcount):
                        swap_u32(buf, m)
                        swap_value(buf, m + 4)
                        m += 12
                else:
                    swap_value(buf, e + esize)
        pos += csize


def patch_xml(data):
    buf = bytearray(data)
    if len(buf) < 8 or struct.unpack_from("<H", buf, 0)[0] != 0x0003:
        return data
    _, header_size, size = struct.unpack_from("<HHI", buf, 0)
    pos = header_size
    while pos < size:
        ctype, chead, csize = struct.unpack_from("<HHI", buf, pos)
        if ctype == 0x0180:
            for off in range(pos + chead, pos + csize, 4):
                swap_u32(buf, off)
        elif ctype == 0x0102:
            ext = pos + chead
            attr_start, attr_size, attr_count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(attr_count):
                a = ext + attr_start + i * attr_size
                swap_value(buf, a + 12)
        elif ctype == 0x0104:
            swap_value(buf, pos + chead + 4)
        pos += csize
    return bytes(buf)


def patch_apk(path):
    tmp = path + ".tmp"
    with zipfile.ZipFile(path) as zin, zipfile.ZipFile(tmp, "w") as zout:
        for info in zin.infolist():
            data = zin.read(info.filename)
            if info.filename == "resources.arsc":
                zout.writestr(info.filename, patch_arsc(data), zipfile.ZIP_STORED)
                continue
            if info.filename.endswith(".xml"):
                data = patch_xml(data)
            zout.writestr(info, data, info.compress_type)
    os.replace(tmp, path)


def patch_r_java(gen):
    pattern = re.compile(r"0x7f0([12])([0-9a-fA-F]{4})")
    for root, _, files in os.walk(gen):
        for name in files:
            path = os.path.join(root, name)
            text = open(path, encoding="utf-8").read()
            fixed = pattern.sub(lambda m: "0x7f0%s%s" % ("2" if m.group(1) == "1" else "1", m.group(2)), text)
            if "ColorStateListItem_lStar" in fixed and "ColorStateListItem_android_lStar" not in fixed:
                fixed = re.sub(r"(\n(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);)",
                               r"\1\n\2public static \3int ColorStateListItem_android_lStar=\4;", fixed)
            open(path, "w", encoding="utf-8").write(fixed)


def prepare_res(base, target, aars):
    res = os.path.join(base, "src/main/res")
    work_res = os.path.join(target, "aapt-res")
    shutil.rmtree(work_res, ignore_errors=True)
    shutil.copytree(res, work_res)
    public = os.path.join(work_res, "values", "public.xml")
    if os.path.exists(public):
        text = open(public, encoding="utf-8").read()
        text = re.sub(r'(type="anim"[^>]*id=")0x7f01', r"\g<1>0x7f02", text)
        open(public, "w", encoding="utf-8").write(text)
    gen = os.path.join(target, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, "app.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK_RES, "-S", work_res]
    for aar in aars:
        if os.path.isdir(os.path.join(aar, "res")):
            cmd += ["-S", os.path.join(aar, "res")]
    for aar in aars:  # AAR assets (pdfbox-android's fonts and glyph lists) go into the apk too
        if os.path.isdir(os.path.join(aar, "assets")):
            cmd += ["-A", os.path.join(aar, "assets")]
    packages = sorted({aar_package(a) for a in aars if has_r(a)})
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    cmd += ["-F", apk, "-J", gen]
    subprocess.run(cmd, check=True)
    shutil.rmtree(os.path.join(gen, *APP_PACKAGE.split(".")), ignore_errors=True)
    patch_apk(apk)
    patch_r_java(gen)
    return apk


def main():
    base = os.path.abspath(sys.argv[1])
    target = os.path.join(base, "target")
    link_sources(base, target)
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    aars = unpack_aars(target, "main", classes)
    unpack_aars(target, "test", test_classes)
    apk = prepare_res(base, target, aars)
    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
