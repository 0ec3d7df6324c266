#!/usr/bin/env python3
"""Android part of the Maven build: unpacks the AARs that Maven copied, runs Debian's aapt over the
app's and the AARs' resources, and writes R sources, the resource apk and Robolectric's config.

Usage: android.py PROJECT_DIR TARGET_DIR
"""
import glob
import os
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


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

    res = os.path.join(project, "src", "main", "res")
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

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\n" % (manifest, apk))


if __name__ == "__main__":
    main()
