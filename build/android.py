#!/usr/bin/env python3
"""The Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

Usage: android.py BUILD_DIR CLASSES_DIR TEST_CLASSES_DIR
- unpacks each AAR's classes.jar and libs/*.jar into CLASSES_DIR (test-only AARs into TEST_CLASSES_DIR),
- merges the libraries' manifests into src/main/AndroidManifest.xml, as an Android build would,
- runs Debian's aapt over src/main/res and the AARs' res: BUILD_DIR/resources.ap_ and the libraries'
  R classes in BUILD_DIR/generated-sources/aapt (the committed com.alneto.android.R stays),
- writes com/android/tools/test_config.properties for Robolectric into TEST_CLASSES_DIR.
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

APP_ID = "com.alneto.android"
ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = 0x01010647  # android.R.attr.lStar of API 35; API 29's framework-res lacks it
# foreground service types: API 29's framework-res names only the first six, and aapt takes no number
FGS = {"dataSync": 0x1, "mediaPlayback": 0x2, "phoneCall": 0x4, "location": 0x8, "connectedDevice": 0x10,
       "mediaProjection": 0x20, "camera": 0x40, "microphone": 0x80, "health": 0x100,
       "remoteMessaging": 0x200, "systemExempt": 0x400, "shortService": 0x800, "specialUse": 0x40000000}
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
out, classes, test_classes = (os.path.abspath(a) for a in sys.argv[1:4])
aar_dir = os.path.join(out, "aar")
gen = os.path.join(out, "generated-sources", "aapt")


def aars(folder):
    path = os.path.join(aar_dir, folder)
    return sorted(f for f in os.listdir(path) if f.endswith(".aar")) if os.path.isdir(path) else []


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.infolist():
            if entry.is_dir() or entry.filename.upper().startswith("META-INF/MANIFEST"):
                continue
            target = os.path.join(dest, entry.filename)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            content = jar.read(entry)
            if entry.filename.startswith("META-INF/services/") and os.path.exists(target):
                lines = open(target, "rb").read().splitlines() + content.splitlines()
                content = b"\n".join(dict.fromkeys(lines)) + b"\n"
            with open(target, "wb") as f:
                f.write(content)


def unpack(name, dest):
    """Unpacks one AAR once: classes and jars to dest, res/manifest/R.txt to aar/x/<name>."""
    x = os.path.join(aar_dir, "x", name[:-4])
    stamp = os.path.join(x, ".done")
    if os.path.exists(stamp) and os.path.isdir(dest):
        return x
    shutil.rmtree(x, ignore_errors=True)
    os.makedirs(x)
    with zipfile.ZipFile(os.path.join(aar_dir, "all", name)) as aar:
        for entry in aar.infolist():
            n = entry.filename
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                with aar.open(entry) as jar:
                    unpack_jar(jar, dest)
            elif n in ("AndroidManifest.xml", "R.txt") or (n.startswith("res/") and not entry.is_dir()):
                aar.extract(entry, x)
    values = os.path.join(x, "res")
    for root, _, files in os.walk(values):
        for f in files:
            if f.endswith(".xml"):
                fix_resource(os.path.join(root, f))
    open(stamp, "w").close()
    return x


def fix_resource(path):
    """aapt v1 reads neither <id name=".."/> nor android:lStar (API 31)."""
    text = open(path, encoding="utf-8").read()
    new = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
    new = re.sub(r'\s+android:lStar="[^"]*"', "", new)
    if new != text:
        open(path, "w", encoding="utf-8").write(new)


def key(e):
    return e.tag, e.get(f"{{{ANDROID}}}name") or ET.tostring(e)


def strip_tools(e):
    for child in list(e):
        if child.get(f"{{{TOOLS}}}node") == "remove":
            e.remove(child)
        else:
            strip_tools(child)
    for a in [a for a in e.attrib if a.startswith(f"{{{TOOLS}}}")]:
        del e.attrib[a]


def merge(into, element):
    """Adds element to into, or its children to the element of the same tag and name."""
    same = next((c for c in into if key(c) == key(element)), None)
    if same is None:
        into.append(element)
    elif element.tag != "intent-filter":
        for child in element:
            merge(same, child)


def merged_manifest(main_aars, test_aars):
    manifest = ET.parse(os.path.join(base, "src/main/AndroidManifest.xml")).getroot()
    application = manifest.find("application")
    libraries = [(n, False) for n in main_aars] + [(n, True) for n in test_aars]
    for name, test_only in libraries:
        path = os.path.join(aar_dir, "x", name[:-4], "AndroidManifest.xml")
        if not os.path.exists(path) or (test_only and not name.startswith("ui-test-manifest")):
            continue
        lib = ET.fromstring(open(path, encoding="utf-8").read().replace("${applicationId}", APP_ID))
        strip_tools(lib)
        if not test_only:
            for e in lib:
                if e.tag in ("uses-permission", "permission"):
                    merge(manifest, e)
        for e in lib.find("application") if lib.find("application") is not None else []:
            merge(application, e)
    # permissions go before <application>
    manifest[:] = [e for e in manifest if e.tag != "application"] + [application]
    strip_tools(manifest)
    folder = os.path.join(out, "manifest")
    os.makedirs(os.path.join(folder, "res", "values"), exist_ok=True)
    integers = []
    for e in manifest.iter("service"):  # the newer types become a reference to an integer resource
        types = e.get(f"{{{ANDROID}}}foregroundServiceType", "").split("|")
        if any(FGS.get(t, 0) > 0x20 for t in types):
            value = sum(FGS[t] for t in types)
            integers.append(f'<integer name="fgs_{value:x}">{value}</integer>')
            e.set(f"{{{ANDROID}}}foregroundServiceType", f"@integer/fgs_{value:x}")
    with open(os.path.join(folder, "res", "values", "fgs.xml"), "w") as f:
        f.write("<resources>" + "".join(sorted(set(integers))) + "</resources>\n")
    path = os.path.join(folder, "AndroidManifest.xml")  # aapt v1 wants this name
    ET.ElementTree(manifest).write(path, encoding="utf-8", xml_declaration=True)
    return path


def add_lstar(r_java):
    """Puts android:lStar back into ColorStateListItem, as androidx.core reads it at run time."""
    text = open(r_java, encoding="utf-8").read()
    m = re.search(r"(public static final int\[\] ColorStateListItem = \{)([^}]*)(\};)", text)
    if not m or "ColorStateListItem_android_lStar" in text:
        return
    old = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
    new = sorted(old + [LSTAR])
    values = ", ".join(f"0x{v:08x}" for v in new)
    text = text[: m.start()] + m.group(1) + "\n            " + values + "\n        " + m.group(3) + text[m.end():]

    def index(f):
        return f"{f.group(1)} = {new.index(old[int(f.group(2))])};"

    text = re.sub(r"(public static final int ColorStateListItem_\w+) = (\d+);", index, text)
    field = f"public static final int ColorStateListItem_android_lStar = {new.index(LSTAR)};"
    text = re.sub(r"(public static final int ColorStateListItem_\w+ = \d+;)", r"\1\n        " + field, text, count=1)
    open(r_java, "w", encoding="utf-8").write(text)


def main():
    main_aars = aars("main")
    test_aars = [n for n in aars("all") if n not in main_aars]
    extra, res = [], []
    for name in main_aars:
        x = unpack(name, classes)
        if os.path.isdir(os.path.join(x, "res")):
            res += ["-S", os.path.join(x, "res")]
        r_txt = os.path.join(x, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            extra.append(ET.parse(os.path.join(x, "AndroidManifest.xml")).getroot().get("package"))
    for name in test_aars:
        unpack(name, test_classes)
    manifest = merged_manifest(main_aars, test_aars)
    apk = os.path.join(out, "resources.ap_")
    inputs = [os.path.join(r, f) for r, _, fs in os.walk(os.path.join(base, "src/main/res")) for f in fs]
    inputs += [os.path.join(base, "src/main/AndroidManifest.xml"), os.path.abspath(__file__)]
    inputs += [os.path.join(aar_dir, "all", n) for n in main_aars]
    if os.path.exists(apk) and os.path.getmtime(apk) > max(map(os.path.getmtime, inputs)):
        write_test_config(manifest, apk)
        return  # resources unchanged: keep the R classes, so javac has nothing new to compile
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    if subprocess.call(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
                        "-S", os.path.join(base, "src/main/res"), "-S", os.path.join(out, "manifest", "res"), *res,
                        "-I", FRAMEWORK, "--extra-packages", ":".join(sorted(set(extra))), "-F", apk, "-J", gen]):
        sys.exit("aapt failed")
    os.remove(os.path.join(gen, *APP_ID.split("."), "R.java"))  # src/main/java holds the app's R
    for root, _, files in os.walk(gen):
        if "R.java" in files:
            add_lstar(os.path.join(root, "R.java"))
    write_test_config(manifest, apk)


def write_test_config(manifest, apk):
    """Robolectric reads the manifest and the resource table named here."""
    props = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                f"android_custom_package={APP_ID}\n")


main()
