#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

Maven knows nothing of AARs, so this script:
1. unzips each AAR that maven-dependency-plugin copied (target/aars/main, target/aars/test) and puts
   its classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes);
2. copies each AAR's res/ with the filters that Debian's aapt (API 29 framework) needs;
3. runs aapt over src/main/res and the libraries' res, making target/resources.ap_ and R.txt;
4. writes the app's R and, for each library package, an R with only the symbols of that AAR's
   R.txt, valued from the app's R.txt;
5. writes com/android/tools/test_config.properties for Robolectric's binary resources.
Usage: android-res.py TARGET_DIR FRAMEWORK_RES_APK
"""
import os
import re
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1])
FRAMEWORK = sys.argv[2]
APP_PACKAGE = "com.belrelin.caiwang"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src/main/res")
APP_ASSETS = os.path.join(ROOT, "src/main/assets")
WORK = os.path.join(TARGET, "aar-work")
GEN = os.path.join(TARGET, "generated-sources/r")
FORWARD_ID_DIRS = ("layout", "menu", "xml", "anim", "animator", "transition")


def find_aars(folder):
    for base, _, names in os.walk(folder):
        for name in sorted(names):
            if name.endswith(".aar"):
                yield os.path.join(base, name)


def unzip_jar(jar, dest):
    code = subprocess.run(["unzip", "-qo", jar, "-d", dest]).returncode
    if code not in (0, 11):  # 11: an empty jar
        sys.exit("unzip failed on " + jar)


def filter_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r"\1", text)
    text = re.sub(r'(<attr) format="[^"]*" (name="android:[^"]+")', r"\1 \2", text)
    return text, macros


def filter_res(src, dest):
    """Copies an AAR's res folder with the filters; returns True when it holds anything."""
    macros = {}
    files = []
    for folder in sorted(os.listdir(src)):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            continue
        for name in sorted(os.listdir(os.path.join(src, folder))):
            with open(os.path.join(src, folder, name), "rb") as f:
                data = f.read()
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text, found = filter_values(text)
                    macros.update(found)
                text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
                if folder.split("-")[0] in FORWARD_ID_DIRS:
                    text = text.replace('="@id/', '="@+id/')
                files.append((folder, name, text))
            else:
                files.append((folder, name, data))
    for folder, name, content in files:
        if isinstance(content, str):
            for key, value in macros.items():
                content = content.replace("@macro/" + key, value.strip())
            content = content.encode("utf-8")
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        with open(os.path.join(dest, folder, name), "wb") as f:
            f.write(content)
    return bool(files)


def read_symbols(path):
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, symbols, app_symbols, final):
    by_type = {}
    for (kind, name), (java_type, value) in symbols.items():
        if app_symbols is not None:
            if (kind, name) in app_symbols:
                java_type, value = app_symbols[(kind, name)]
            elif java_type == "int[]":
                value = "{ }"
            else:
                alias = name.replace("_android_", "_")
                value = app_symbols.get((kind, alias), (java_type, "0"))[1]
        by_type.setdefault(kind, []).append((java_type, name, value))
    modifier = "public static final " if final else "public static "
    lines = ["package %s;" % package, "", "public final class R {"]
    for kind in sorted(by_type):
        lines.append("  public static final class %s {" % kind)
        for java_type, name, value in sorted(by_type[kind], key=lambda s: s[1]):
            lines.append("    %s%s %s = %s;" % (modifier, java_type, name, value))
        lines.append("  }")
    lines.append("}")
    out = os.path.join(GEN, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main():
    libraries = []  # (package, R.txt path)
    res_dirs = []
    for scope, classes in (("main", "classes"), ("test", "test-classes")):
        for aar in find_aars(os.path.join(TARGET, "aars", scope)):
            name = os.path.basename(aar)[:-4]
            out = os.path.join(WORK, name)
            stamp = os.path.join(out, ".done")
            if not os.path.exists(stamp):
                os.makedirs(out, exist_ok=True)
                with zipfile.ZipFile(aar) as z:
                    z.extractall(out)
                dest = os.path.join(TARGET, classes)
                os.makedirs(dest, exist_ok=True)
                libs = os.path.join(out, "libs")
                jars = [os.path.join(out, "classes.jar")]
                if os.path.isdir(libs):
                    jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
                for jar in jars:
                    if os.path.exists(jar):
                        unzip_jar(jar, dest)
                if os.path.isdir(os.path.join(out, "res")):
                    filter_res(os.path.join(out, "res"), os.path.join(out, "res-filtered"))
                open(stamp, "w").close()
            if scope != "main":
                continue
            manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if os.path.exists(os.path.join(out, "R.txt")):
                libraries.append((package, os.path.join(out, "R.txt")))
            if os.path.isdir(os.path.join(out, "res-filtered")):
                res_dirs.append(os.path.join(out, "res-filtered"))

    aapt_out = os.path.join(TARGET, "aapt")
    os.makedirs(aapt_out, exist_ok=True)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
               "-S", APP_RES]
    for res in res_dirs:
        command += ["-S", res]
    if os.path.isdir(APP_ASSETS):
        command += ["-A", APP_ASSETS]
    command += ["-I", FRAMEWORK, "-m", "-J", aapt_out, "--output-text-symbols", aapt_out,
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    app_symbols = read_symbols(os.path.join(aapt_out, "R.txt"))
    write_r(APP_PACKAGE, app_symbols, None, True)
    done = {APP_PACKAGE}
    for package, r_txt in libraries:
        if package in done:
            continue
        done.add(package)
        symbols = read_symbols(r_txt)
        if symbols:
            write_r(package, symbols, app_symbols, False)

    config = os.path.join(TARGET, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
