#!/usr/bin/env python3
"""Packages the manifest and resources into target/resources.apk with R.java's ids pinned.

Run by Maven before the tests. R.java is the one source of ids: each of its fields becomes a
<public> entry, so aapt fails when a resource it names is missing. R's entries for files of
npm packages are too long for file names: each file is copied under a short name, and R's
long name is declared as an alias item of it."""
import re
import shutil
import subprocess
import tarfile
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
TARGET = ROOT / "target"
RES = TARGET / "res"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# npm package, its folder of files, resource type, what stands before the file's name in R's entry
PACKAGES = [
    ("@expo/vector-icons@15.1.1", "package/build/vendor/react-native-vector-icons/Fonts/", "raw",
     "_reactnativevectoricons_fonts_"),
    ("expo-router@6.0.24", "package/assets/", "drawable", "_exporouter_assets_"),
    ("@react-navigation/elements@2.9.30", "package/lib/module/assets/", "drawable",
     "_reactnavigation_elements_lib_module_assets_"),
]


def fields(source):
    """Yields (type, entry name, id) for each field of R."""
    kind = None
    for line in source.splitlines():
        nested = re.search(r"static final class (\w+)", line)
        if nested:
            kind = nested.group(1)
        field = re.search(r"public static int (\w+)=(0x[0-9a-f]+);", line)
        if field:
            name = field.group(1)
            yield kind, name.replace("_", ".") if kind == "style" else name, field.group(2)


def package_files(spec, folder):
    """Fetches one npm package; maps R's form of each file name in folder to (bytes, extension)."""
    npm = TARGET / "npm"
    npm.mkdir(parents=True, exist_ok=True)
    tgz = subprocess.run(["npm", "pack", "--silent", spec], cwd=npm, check=True,
                         capture_output=True, text=True).stdout.split()[-1]
    files = {}
    with tarfile.open(npm / tgz) as tar:
        for member in tar.getmembers():
            name = member.name[len(folder):]
            if member.name.startswith(folder) and "/" not in name:
                stem, extension = name.rsplit(".", 1)
                files[stem.lower().replace("-", "")] = (tar.extractfile(member).read(), extension)
    return files


def main():
    shutil.rmtree(RES, ignore_errors=True)
    shutil.copytree(ROOT / "src/main/res", RES)
    ids = list(fields((ROOT / "src/main/java/net/obladex/app/R.java").read_text()))
    aliases = []
    for spec, folder, kind, marker in PACKAGES:
        files = package_files(spec, folder)
        for _, name, _ in (f for f in ids if f[0] == kind and marker in f[1]):
            short = name[name.rindex(marker) + len(marker):]
            data, extension = files[short]
            (RES / kind / f"{short}.{extension}").write_bytes(data)
            aliases.append(f'  <item type="{kind}" name="{name}">@{kind}/{short}</item>\n')
    public = [f'  <public type="{kind}" name="{name}" id="{id}"/>\n' for kind, name, id in ids]
    (RES / "values/public.xml").write_text("<resources>\n" + "".join(public) + "</resources>\n")
    (RES / "values/aliases.xml").write_text("<resources>\n" + "".join(aliases) + "</resources>\n")
    subprocess.run(["aapt", "package", "-f", "-M", ROOT / "src/main/AndroidManifest.xml",
                    "-S", RES, "-I", FRAMEWORK, "-F", TARGET / "resources.apk"], check=True)


if __name__ == "__main__":
    main()
