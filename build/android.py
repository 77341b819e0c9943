#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources).

Maven puts no AAR on a class path and has no resource compiler, so this script:
1. stages src/main/java into target/main-src, with the stand-ins of stubs/ beside them;
2. unpacks each AAR's classes.jar and libs/*.jar into target/classes;
3. compiles src/main/res (with the resources of the libraries named in android.res.libs) with
   Debian's aapt against framework-res.apk into target/app-res.apk and dralalio.launcher.R;
4. writes each library's R class from its R.txt, with the ids the app's resources got.

Usage: android.py TARGET_DIR "LIBS WITH RES"
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
target, res_libs = sys.argv[1], sys.argv[2].split()
base = os.path.dirname(target)


def stage_sources():
    out = os.path.join(target, "main-src")
    shutil.rmtree(out, ignore_errors=True)
    for src in (os.path.join(base, "src/main/java"), os.path.join(base, "stubs")):
        for root, _, files in os.walk(src):
            for name in files:
                rel = os.path.relpath(os.path.join(root, name), src)
                os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(root, name), os.path.join(out, rel))


def unpack_aars():
    """Returns {artifact name: (package, R.txt text, res folder or None)}."""
    with open(os.path.join(target, "aar-paths.txt")) as f:
        paths = [p for p in f.read().strip().split(os.pathsep) if p]
    classes, libs = os.path.join(target, "classes"), {}
    os.makedirs(classes, exist_ok=True)
    for path in paths:
        name = os.path.basename(os.path.dirname(os.path.dirname(path)))
        with zipfile.ZipFile(path) as aar:
            entries = aar.namelist()
            for jar in [e for e in entries if e == "classes.jar" or re.match(r"libs/.*\.jar$", e)]:
                with zipfile.ZipFile(aar.open(jar)) as z:
                    for e in z.namelist():
                        # .kotlin_module files let Kotlin find the libraries' top-level functions.
                        if (e.endswith(".class") and not e.startswith("META-INF/versions/")
                                or e.endswith(".kotlin_module")):
                            dest = os.path.join(classes, e)
                            if not os.path.exists(dest):
                                z.extract(e, classes)
            manifest = aar.read("AndroidManifest.xml").decode()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            rtxt = aar.read("R.txt").decode() if "R.txt" in entries else ""
            res = None
            if name in res_libs:
                res = os.path.join(target, "lib-res", name)
                shutil.rmtree(res, ignore_errors=True)
                for e in entries:
                    if e.startswith("res/") and not e.endswith("/"):
                        aar.extract(e, os.path.join(target, "lib-res", name + "-raw"))
                sanitize(os.path.join(target, "lib-res", name + "-raw", "res"), res)
        libs[name] = (package, rtxt, res)
    return libs


def sanitize(src, out):
    """Leaves out what aapt v1 (API 29) rejects in resources made for aapt2."""
    macros, percents = {}, {}
    for folder in [f for f in os.listdir(src) if f.startswith("values")]:
        for name in os.listdir(os.path.join(src, folder)):
            with open(os.path.join(src, folder, name), encoding="utf-8") as f:
                text = f.read()
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
                percents.update(re.findall(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>', text))
    for folder in os.listdir(src):
        v = re.search(r"-v(\d+)", folder)
        if v and int(v.group(1)) > 29:
            continue
        os.makedirs(os.path.join(out, folder))
        for name in os.listdir(os.path.join(src, folder)):
            with open(os.path.join(src, folder, name), "rb") as f:
                data = f.read()
            if name.endswith(".xml"):
                text = data.decode()
                text = re.sub(r'\s*<macro [^>]*>.*?</macro>', "", text, flags=re.S)
                while "@macro/" in text:  # a macro's value may name another macro
                    text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
                text = text.replace('"@id/', '"@+id/') if not folder.startswith("values") else text
                text = re.sub(r'\s*<dimen name="[^"]*">[-\d.]+%</dimen>', "", text)
                text = re.sub(r"@dimen/(\w+)", lambda m: percents.get(m.group(1), m.group(0)), text)
                text = re.sub(r'<attr name="android:(\w+)" format="[^"]*"', r'<attr name="android:\1"', text)
                text = re.sub(r'<attr format="[^"]*" name="android:(\w+)"', r'<attr name="android:\1"', text)
                text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
                text = re.sub(r'\s*<attr name="android:lStar"/>', "", text)
                text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
                data = text.encode()
            with open(os.path.join(out, folder, name), "wb") as f:
                f.write(data)


def read_r(path):
    """(type, name) -> value text, from a generated R.java."""
    values, kind = {}, None
    with open(path) as f:
        text = f.read()
    for block in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", text, re.S):
        kind = block.group(1)
        for m in re.finditer(r"public static final int(\[\])? (\w+)\s*=\s*(\{[^}]*\}|[^;]+);", block.group(2), re.S):
            values[(kind, m.group(2))] = re.sub(r"\s+", " ", m.group(3)).strip()
    return values


def compile_resources(libs):
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(base, "src/main/res"), "-J", gen, "-F", os.path.join(target, "app-res.apk")]
    for _, _, res in libs.values():
        if res:
            cmd += ["-S", res]
    subprocess.run(cmd, check=True)
    app = read_r(os.path.join(gen, "dralalio", "launcher", "R.java"))
    tag_ids = {}  # ids of libraries whose resources are not compiled: view tag keys, not 0
    for package, rtxt, _ in libs.values():
        if not rtxt or package == "dralalio.launcher":
            continue
        kinds = {}
        for line in rtxt.splitlines():
            m = re.match(r"int(\[\])? (\w+) (\w+) (.*)", line)
            if m:
                array, kind, name, value = m.groups()
                # A styleable index of an android: attr that API 29 lacks (lStar) takes the index
                # of the library's own attr of the same name.
                value = app.get((kind, name), app.get((kind, name.replace("_android_", "_")), value))
                if kind == "id" and (kind, name) not in app:
                    value = tag_ids.setdefault(name, hex(0x7f7f0000 + len(tag_ids)))
                kinds.setdefault(kind, []).append(f"    public static final int{array or ''} {name} = {value};")
        body = "".join(f"  public static final class {k} {{\n" + "\n".join(v) + "\n  }\n" for k, v in kinds.items())
        folder = os.path.join(gen, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as f:
            f.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


stage_sources()
compile_resources(unpack_aars())
