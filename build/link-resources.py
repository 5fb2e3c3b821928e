#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied to target/aars,
puts their classes into target/classes (those of target/test-aars into target/test-classes) and links src/main/res with their resources
through Debian's aapt into R classes and target/resources.ap_ for Robolectric."""
import glob, os, re, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
TARGET = os.path.abspath("target")
CLASSES, UNPACKED = os.path.join(TARGET, "classes"), os.path.join(TARGET, "aar")
# the old support library is linked as classes only: its resources clash with AndroidX's
CLASSES_ONLY = "com.android.support."

res_dirs, packages = [os.path.abspath("src/main/res")], []
for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(UNPACKED, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(CLASSES, [n for n in z.namelist() if not n.startswith("META-INF/")])
        for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            if fixed != text:
                with open(values, "w", encoding="utf-8") as f:
                    f.write(fixed)
    with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
        packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    if not name.startswith(CLASSES_ONLY) and os.path.isdir(os.path.join(out, "res")):
        res_dirs.append(os.path.join(out, "res"))

# AARs that only the tests use (Robolectric's androidx.test): their classes go to target/test-classes
for aar in glob.glob(os.path.join(TARGET, "test-aars", "*.aar")):
    with zipfile.ZipFile(aar) as z, zipfile.ZipFile(z.open("classes.jar")) as jar:
        jar.extractall(os.path.join(TARGET, "test-classes"), [n for n in jar.namelist() if not n.startswith("META-INF/")])

gen = os.path.join(TARGET, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", MANIFEST, "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(TARGET, "resources.ap_"),
       "--extra-packages", ":".join(sorted(set(packages)))]
if os.path.isdir("src/main/assets"):
    cmd += ["-A", os.path.abspath("src/main/assets")]
for d in res_dirs:
    cmd += ["-S", d]
subprocess.run(cmd, check=True)

config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ombre.forecast\n"
            % (os.path.join(TARGET, "resources.ap_"), MANIFEST))
