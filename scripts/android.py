#!/usr/bin/env python3
"""Android build steps that Maven cannot do; run from the project root by exec-maven-plugin (initialize).

1. Unpacks the classes of the AARs that maven-dependency-plugin copied to target/android/aar/{main,test}
   into target/classes (main) or target/test-classes (test only).
2. Copies the AARs' resources, fixed for aapt v1, and builds the resource package with Debian's aapt,
   pinning the ids of the committed R.java through a generated values/public.xml.
3. Writes the merged manifest and the test_config.properties that Robolectric reads.
"""
import io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

PKG = "com.weldanex.promptline"
R_JAVA = "src/main/java/com/weldanex/promptline/R.java"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
OUT = "target/android"
ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
# Attributes newer than the API-29 framework-res.apk; aapt v1 stops on "unable to find attribute android:X".
NEWER_ATTRS = ("lStar",)
CLASSES = {"main": "target/classes", "test": "target/test-classes"}
RSRC = {"main": "target/generated-sources/aapt", "test": "target/generated-test-sources/aapt"}


def fail(msg):
    sys.exit("android.py: " + msg)


def reset(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)


def aars(scope):
    folder = os.path.join(OUT, "aar", scope)
    return sorted(os.path.join(folder, f) for f in os.listdir(folder) if f.endswith(".aar")) if os.path.isdir(folder) else []


def unpack_jar(data, stem, dest, services, extract):
    """Extracts one jar; kotlin_module files get a per-AAR name, service files are collected to be joined."""
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if name.endswith("/") or name.upper().startswith("META-INF/MANIFEST") or name.endswith("module-info.class"):
                continue
            if name.startswith("META-INF/services/"):
                services.setdefault(name, []).append(jar.read(entry).decode().strip())
                continue
            if not extract:
                continue
            if name.startswith("META-INF/") and name.endswith(".kotlin_module"):
                name = "META-INF/%s-%s" % (stem, os.path.basename(name))
            target = os.path.join(dest, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as f:
                f.write(jar.read(entry))


def fix_values(text):
    # aapt v1 knows <item type="id">, not the short <id> form.
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    for attr in NEWER_ATTRS:
        text = re.sub(r'<attr\s+[^>]*name="android:%s"[^>]*/>' % attr, "", text)
        text = re.sub(r'<item\s+name="android:%s"[^>]*>[^<]*</item>' % attr, "", text)
        text = re.sub(r'\s+android:%s="[^"]*"' % attr, "", text)
    return text


def process_aar(path, scope, libres, services):
    """Returns (package, whether its R.txt lists resources, manifest text) of one AAR after unpacking it."""
    stem = os.path.basename(path)[:-4]
    stamp = os.path.join(CLASSES[scope], "META-INF", "aar", stem)  # unpacked already (kept until a clean)
    extract = not os.path.exists(stamp)
    with zipfile.ZipFile(path) as aar:
        names = aar.namelist()
        for name in names:
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                unpack_jar(aar.read(name), stem, CLASSES[scope], services, extract)
        manifest = aar.read("AndroidManifest.xml").decode() if "AndroidManifest.xml" in names else ""
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        for name in res:
            data = aar.read(name)
            if name.endswith(".xml"):
                data = fix_values(data.decode()).encode()
            target = os.path.join(libres, stem, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as f:
                f.write(data)
        has_r = "R.txt" in names and aar.read("R.txt").strip() != b""
    if extract:
        os.makedirs(os.path.dirname(stamp), exist_ok=True)
        open(stamp, "w").close()
    package = re.search(r'package="([^"]+)"', manifest)
    return (package.group(1) if package else None), has_r, manifest


def app_resources(resdir):
    """(type, name) of every resource under src/main/res."""
    found = set()
    for folder in sorted(os.listdir(resdir)):
        rtype = folder.split("-")[0]
        for file in sorted(os.listdir(os.path.join(resdir, folder))):
            path = os.path.join(resdir, folder, file)
            if rtype != "values":
                found.add((rtype, file.split(".")[0]))
                continue
            if not file.endswith(".xml"):
                continue
            for el in ET.parse(path).getroot():
                if not isinstance(el.tag, str) or el.get("name") is None:
                    continue
                tag = el.get("type") if el.tag == "item" else el.tag
                tag = "array" if tag in ("string-array", "integer-array") else tag
                found.add((tag, el.get("name")))
    return found


def public_xml(resdir, dest):
    """values/public.xml pinning every id of the committed R.java to its resource."""
    text = open(R_JAVA, encoding="utf-8").read()
    known = {}
    for rtype, name in app_resources(resdir):
        known[(rtype, name.replace(".", "_"))] = name
    lines, missing = [], []
    for cls in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", text, re.S):
        rtype = cls.group(1)
        for field, rid in re.findall(r"int (\w+) = (0x[0-9a-fA-F]+);", cls.group(2)):
            name = known.get((rtype, field))
            if name is None:
                missing.append("R.%s.%s" % (rtype, field))
            else:
                lines.append('  <public type="%s" name="%s" id="%s"/>' % (rtype, name, rid))
    if missing:
        fail("no resource in %s for %d field(s) of %s: %s" % (resdir, len(missing), R_JAVA, ", ".join(missing)))
    os.makedirs(os.path.join(dest, "values"), exist_ok=True)
    with open(os.path.join(dest, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s\n</resources>\n" % "\n".join(lines))


def strip_tools(el):
    for key in [k for k in el.attrib if k.startswith("{%s}" % TOOLS)]:
        del el.attrib[key]
    for child in el:
        strip_tools(child)


def merged_manifest(app_text, libs, dest):
    """The app manifest plus the library manifests' components (same-named ones joined), for Robolectric."""
    ET.register_namespace("android", ANDROID)
    name_key = "{%s}name" % ANDROID
    root = ET.fromstring(app_text.replace("${applicationId}", PKG))
    app = root.find("application")
    removed = {(el.tag, el.get(name_key)) for el in app if el.get("{%s}node" % TOOLS) == "remove"}
    for el in [el for el in app if (el.tag, el.get(name_key)) in removed]:
        app.remove(el)
    index = {(el.tag, el.get(name_key)): el for el in app}
    for lib_pkg, text in libs:
        lib_app = ET.fromstring(text.replace("${applicationId}", PKG)).find("application")
        for el in (lib_app if lib_app is not None else []):
            name = el.get(name_key) or ""
            if name.startswith("."):
                el.set(name_key, lib_pkg + name)
            key = (el.tag, el.get(name_key))
            if key in removed:
                continue
            if key in index:
                have = {(c.tag, c.get(name_key)) for c in index[key]}
                index[key].extend(c for c in el if (c.tag, c.get(name_key)) not in have)
            else:
                index[key] = el
                app.append(el)
    strip_tools(root)
    ET.ElementTree(root).write(dest, encoding="utf-8", xml_declaration=True)


def move_r(gen, packages, dest):
    reset(dest)
    for package in packages:
        folder = os.path.join(*package.split("."))
        if os.path.exists(os.path.join(gen, folder, "R.java")):
            os.makedirs(os.path.join(dest, folder), exist_ok=True)
            shutil.move(os.path.join(gen, folder, "R.java"), os.path.join(dest, folder, "R.java"))


def main():
    if shutil.which("aapt") is None:
        fail("aapt not found (apt-get install aapt)")
    if not os.path.exists(FRAMEWORK):
        fail(FRAMEWORK + " not found (apt-get install android-framework-res)")
    if not os.path.exists("src/main/AndroidManifest.xml") or not os.path.isdir("src/main/res"):
        fail("src/main/AndroidManifest.xml and src/main/res are needed")
    libres = os.path.join(OUT, "libres")
    reset(libres)
    packages, libs = {"main": [], "test": []}, []
    for scope in ("main", "test"):
        services = {}
        for path in aars(scope):
            package, has_r, manifest = process_aar(path, scope, libres, services)
            if package and has_r and package != PKG and package not in packages["main"] + packages["test"]:
                packages[scope].append(package)
            if manifest:
                libs.append((package, manifest))
        for name, parts in services.items():
            target = os.path.join(CLASSES[scope], name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "w") as f:
                f.write("\n".join(parts) + "\n")

    # The app's resources (with the generated public.xml) come first: they win over library resources.
    appres = os.path.join(OUT, "res")
    reset(appres)
    shutil.copytree("src/main/res", appres, dirs_exist_ok=True)
    public_xml("src/main/res", appres)
    gen = os.path.join(OUT, "gen")
    reset(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(OUT, "resources.ap_"), "-S", appres]
    cmd += [arg for lib in sorted(os.listdir(libres)) for arg in ("-S", os.path.join(libres, lib, "res"))]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    if packages["main"] + packages["test"]:
        cmd += ["--extra-packages", ":".join(packages["main"] + packages["test"])]
    if subprocess.run(cmd).returncode != 0:
        fail("aapt failed: " + " ".join(cmd))
    # The committed R.java keeps its ids; aapt's own app R is dropped, the libraries' R classes are kept.
    move_r(gen, packages["main"], RSRC["main"])
    move_r(gen, packages["test"], RSRC["test"])

    manifest = os.path.abspath(os.path.join(OUT, "AndroidManifest.xml"))
    merged_manifest(open("src/main/AndroidManifest.xml", encoding="utf-8").read(), libs, manifest)
    config = os.path.join(OUT, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, os.path.abspath(os.path.join(OUT, "resources.ap_")), PKG))


if __name__ == "__main__":
    main()
