#!/usr/bin/env python3
"""Android part of the Maven build: unpacks the AARs that Maven copied, runs Debian's aapt over the
app's and the AARs' resources, and writes R sources, the resource apk and Robolectric's config.

Usage: android.py PROJECT_DIR TARGET_DIR

The code keeps numeric anim ids at type 0x7f01, but aapt v1 insists that attr is type 0x01. So aapt
gets a copy of res whose public.xml has types 0x7f01 and 0x7f04 swapped, and the two types are
swapped back afterwards in the resource table, in every compiled XML and in the R sources.
"""
import glob
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def swap_id(value):
    if value >> 16 == 0x7f01:
        return 0x7f040000 | (value & 0xffff)
    if value >> 16 == 0x7f04:
        return 0x7f010000 | (value & 0xffff)
    return value


def swap_word(buf, offset):
    struct.pack_into("<I", buf, offset, swap_id(struct.unpack_from("<I", buf, offset)[0]))


def swap_value(buf, offset):
    """A Res_value: size(2) res0(1) dataType(1) data(4); swaps references and attributes."""
    if buf[offset + 3] in (0x01, 0x02, 0x07, 0x08):
        swap_word(buf, offset + 4)


def swap_type_byte(buf, offset):
    buf[offset] = {1: 4, 4: 1}.get(buf[offset], buf[offset])


def chunks(buf, start, end):
    while start < end:
        kind, header_size, size = struct.unpack_from("<HHI", buf, start)
        yield start, kind, header_size, size
        start += size


def swap_table(data):
    buf = bytearray(data)
    _, header_size, size = struct.unpack_from("<HHI", buf, 0)
    for pkg, kind, pkg_header, pkg_size in chunks(buf, header_size, size):
        if kind != 0x0200:
            continue
        # Type names: string i of the type pool names type i + 1.
        pool = pkg + struct.unpack_from("<I", buf, pkg + 268)[0]
        first = pool + struct.unpack_from("<H", buf, pool + 2)[0]
        names = list(struct.unpack_from("<4I", buf, first))
        names[0], names[3] = names[3], names[0]
        struct.pack_into("<4I", buf, first, *names)
        for chunk, kind, chunk_header, _ in chunks(buf, pkg + pkg_header, pkg + pkg_size):
            if kind == 0x0202:
                swap_type_byte(buf, chunk + 8)
            elif kind == 0x0201:
                swap_type_byte(buf, chunk + 8)
                count, entries = struct.unpack_from("<II", buf, chunk + 12)
                for i in range(count):
                    offset = struct.unpack_from("<I", buf, chunk + chunk_header + 4 * i)[0]
                    if offset == 0xffffffff:
                        continue
                    entry = chunk + entries + offset
                    entry_size, flags = struct.unpack_from("<HH", buf, entry)
                    if flags & 0x0001:
                        swap_word(buf, entry + 8)  # parent
                        map_count = struct.unpack_from("<I", buf, entry + 12)[0]
                        for m in range(map_count):
                            item = entry + entry_size + 12 * m
                            swap_word(buf, item)  # attribute key
                            swap_value(buf, item + 4)
                    else:
                        swap_value(buf, entry + entry_size)
    return bytes(buf)


def swap_xml(data):
    buf = bytearray(data)
    _, header_size, size = struct.unpack_from("<HHI", buf, 0)
    for chunk, kind, chunk_header, chunk_size in chunks(buf, header_size, size):
        if kind == 0x0180:  # resource map
            for offset in range(chunk + chunk_header, chunk + chunk_size, 4):
                swap_word(buf, offset)
        elif kind == 0x0102:  # start element
            ext = chunk + chunk_header
            start, attr_size, count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(count):
                swap_value(buf, ext + start + attr_size * i + 12)
        elif kind == 0x0104:  # CDATA
            swap_value(buf, chunk + chunk_header + 4)
    return bytes(buf)


def swap_apk(path):
    swapped = path + ".swapped"
    with zipfile.ZipFile(path) as src, zipfile.ZipFile(swapped, "w") as dst:
        for info in src.infolist():
            data = src.read(info)
            if info.filename == "resources.arsc":
                data = swap_table(data)
            elif info.filename.endswith(".xml"):
                data = swap_xml(data)
            dst.writestr(info, data)
    os.replace(swapped, path)


def swap_sources(folder):
    pattern = re.compile(r"0x7f0([14])([0-9a-f]{4})")
    for path in glob.glob(os.path.join(folder, "**", "R.java"), recursive=True):
        with open(path) as f:
            text = f.read()
        text = pattern.sub(lambda m: "0x7f0" + ("4" if m.group(1) == "1" else "1") + m.group(2), text)
        with open(path, "w") as f:
            f.write(text)


def unpack_aars(folder, classes, skip=()):
    """Unzips each AAR and its classes into classes; returns their res folders and R packages."""
    res, packages = [], []
    for aar in sorted(glob.glob(os.path.join(folder, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        if name in skip:
            continue
        out = os.path.join(folder, name)
        shutil.rmtree(out, ignore_errors=True)
        subprocess.run(["unzip", "-q", "-o", aar, "-d", out], check=True)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            # Exit code 11: nothing but META-INF in the jar.
            if os.path.exists(jar) and subprocess.run(["unzip", "-qq", "-o", jar, "-d", classes, "-x", "META-INF/*"],
                                                      stderr=subprocess.DEVNULL).returncode not in (0, 11):
                sys.exit("could not unpack " + jar)
        if os.path.isdir(os.path.join(out, "res")):
            res.append(os.path.join(out, "res"))
        r_txt = os.path.join(out, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            package = ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot().get("package")
            if package not in packages:
                packages.append(package)
    return res, packages


def main():
    project, target = sys.argv[1], sys.argv[2]
    os.makedirs(os.path.join(target, "classes"), exist_ok=True)
    libraries, packages = unpack_aars(os.path.join(target, "aar"), os.path.join(target, "classes"))
    main_aars = {os.path.basename(p)[:-4] for p in glob.glob(os.path.join(target, "aar", "*.aar"))}
    unpack_aars(os.path.join(target, "aar-test"), os.path.join(target, "test-classes"), main_aars)

    # aapt's copy of res: types 0x7f01 and 0x7f04 swapped in public.xml.
    res = os.path.join(target, "aapt-res")
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree(os.path.join(project, "src", "main", "res"), res)
    public = os.path.join(res, "values", "public.xml")
    with open(public) as f:
        text = f.read()
    with open(public, "w") as f:
        f.write(re.sub(r"0x7f0([14])", lambda m: "0x7f0" + ("4" if m.group(1) == "1" else "1"), text))

    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    generated = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    apk = os.path.join(target, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", res]
    for folder in libraries:
        command += ["-S", folder]
    command += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages),
                "-J", generated, "-F", apk]
    subprocess.run(command, check=True)
    swap_apk(apk)
    swap_sources(generated)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\n" % (manifest, apk))


if __name__ == "__main__":
    main()
