#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the AARs that Maven copied into target/aars, links the app's resources with theirs through
Debian's aapt, and writes the R classes and Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.ixnonor.crafts"
RES_DIRS = os.path.join(T, "aar-res")
GEN = os.path.join(T, "generated-sources", "r")


def unpack_aars():
    """Classes go to target/classes (test-only AARs to target/test-classes); res of main AARs kept."""
    main = set(os.listdir(os.path.join(T, "aars", "main")))
    libraries = []
    for name in sorted(os.listdir(os.path.join(T, "aars", "all"))):
        is_main = name in main
        out = os.path.join(T, "classes" if is_main else "test-classes")
        with zipfile.ZipFile(os.path.join(T, "aars", "all", name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with aar.open(entry) as jar, zipfile.ZipFile(jar) as classes:
                        classes.extractall(out)
            if not is_main:
                continue
            manifest = aar.read("AndroidManifest.xml").decode()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            symbols = aar.read("R.txt").decode() if "R.txt" in aar.namelist() else ""
            res = os.path.join(RES_DIRS, name[:-4])
            entries = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
            aar.extractall(res, entries)
            if entries:
                filter_res(os.path.join(res, "res"))
                libraries.append((package, symbols, os.path.join(res, "res")))
            else:
                libraries.append((package, symbols, None))
    return libraries


def newer_than_29(folder):
    return any(q.startswith("v") and q[1:].isdigit() and int(q[1:]) > 29 for q in folder.split("-")[1:])


def filter_res(res):
    """Rewrites the few forms of newer AAPT that aapt v1 refuses."""
    for folder in os.listdir(res):
        if newer_than_29(folder):
            shutil.rmtree(os.path.join(res, folder))
    files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
    texts = {f: open(f, encoding="utf-8").read() for f in files}
    macros = {}
    for text in texts.values():
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    for path, text in texts.items():
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
        new = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r"<attr \1", new)
        new = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                     r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        new = "\n".join(l for l in new.split("\n") if "android:lStar" not in l)
        if os.path.basename(os.path.dirname(path)).split("-")[0] != "values":
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def link(libraries):
    """Runs aapt on the app's res first (first -S wins), then the libraries'."""
    os.makedirs(GEN, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
               "-S", os.path.join(ROOT, "src/main/res")]
    for _, _, res in libraries:
        if res:
            command += ["-S", res]
    command += ["-A", os.path.join(ROOT, "src/main/assets"), "-I", FRAMEWORK, "-J", GEN,
                "--output-text-symbols", T, "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(command, check=True)


def library_r_classes(libraries):
    """Each library package gets an R with the symbols of its own R.txt, valued from the app's."""
    values = {}
    for line in open(os.path.join(T, "R.txt")):
        kind, type_, name, value = line.rstrip("\n").split(" ", 3)
        values[(type_, name)] = value
    merged = {}
    for package, symbols, _ in libraries:
        if package == APP_PACKAGE:
            continue
        for line in symbols.splitlines():
            if line.strip():
                kind, type_, name, value = line.split(" ", 3)
                merged.setdefault(package, {}).setdefault(type_, {})[name] = (kind, value)
    for package, types in merged.items():
        out = ["package %s;" % package, "public final class R {"]
        for type_, fields in sorted(types.items()):
            out.append("  public static final class %s {" % type_)
            for name, (kind, own) in sorted(fields.items()):
                if kind == "int[]":
                    stale = "{ %s }" % ", ".join("0" for _ in own.strip("{} ").split(",") if _.strip())
                    out.append("    public static final int[] %s = %s;" % (name, values.get((type_, name), stale)))
                else:
                    out.append("    public static final int %s = %s;" % (name, values.get((type_, name), "0")))
            out.append("  }")
        out.append("}")
        folder = os.path.join(GEN, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        open(os.path.join(folder, "R.java"), "w").write("\n".join(out) + "\n")


def robolectric_config():
    folder = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    shutil.rmtree(RES_DIRS, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    libraries = unpack_aars()
    link(libraries)
    library_r_classes(libraries)
    robolectric_config()
