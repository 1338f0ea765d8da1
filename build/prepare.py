#!/usr/bin/env python3
"""Prepares what the Maven build of the app needs and Maven can't do itself:
1. fetches the Android libraries (build/libs/pom.xml) and unpacks each AAR: its classes go into one jar,
   target/libs/android-libs.jar, that pom.xml puts on the classpath; its resources are linked with the app's;
2. stages the sources: src/main/java less the files that the README's left-out list names, plus stubs/main;
3. links src/main/res with the libraries' resources by Debian's aapt: R.java for the app and each library
   package, the packaged resources, and the test_config.properties that tells Robolectric where they are.
Usage: python3 build/prepare.py [--offline]
TARGET=dir puts all this in dir instead of target/ (then give Maven -Dout.dir=dir);
INCLUDE=path:path stages these left-out files or folders all the same, to try them."""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.environ.get('TARGET', os.path.join(ROOT, 'target'))
LIBS = os.path.join(T, 'libs')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Plain jars that pom.xml already has as ordinary dependencies.
OWN_JARS = re.compile(r'^(kotlin-stdlib|kotlinx-coroutines|annotations-13)')


def run(cmd, **kw):
    r = subprocess.run(cmd, **kw)
    if r.returncode:
        sys.exit('failed: ' + ' '.join(cmd))


def fetch():
    deps = os.path.join(LIBS, 'deps')
    shutil.rmtree(deps, ignore_errors=True)
    cmd = ['mvn', '-B', '-q', '-f', os.path.join(ROOT, 'build/libs/pom.xml'),
           'dependency:copy-dependencies', '-DoutputDirectory=' + deps]
    if '--offline' in sys.argv:
        cmd.insert(1, '-o')
    run(cmd)
    return deps


def relink_safe(res):
    """aapt v1 can't read three forms that these library versions use: rewrite them to forms it reads."""
    for d, _, files in os.walk(res):
        for f in files:
            p = os.path.join(d, f)
            if not f.endswith('.xml'):
                continue
            s = open(p, encoding='utf-8').read()
            t = s
            if os.path.basename(d).startswith('values'):
                t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
                t = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', t)
                t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', t)
            elif os.path.basename(d).startswith('layout'):
                t = t.replace('"@id/', '"@+id/')
            if t != s:
                open(p, 'w', encoding='utf-8').write(t)


def unpack(deps):
    res_dirs, packages = [], []
    aar_dir = os.path.join(LIBS, 'aar')
    shutil.rmtree(aar_dir, ignore_errors=True)
    out = os.path.join(LIBS, 'android-libs.jar')
    seen = set()
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as merged:
        def add(jar_bytes_or_path):
            with zipfile.ZipFile(jar_bytes_or_path) as z:
                for e in z.infolist():
                    if e.filename in seen or e.filename.endswith('/') or e.filename.startswith('META-INF/MANIFEST'):
                        continue
                    seen.add(e.filename)
                    merged.writestr(e, z.read(e.filename))
        for name in sorted(os.listdir(deps)):
            path = os.path.join(deps, name)
            if name.endswith('.jar'):
                if not OWN_JARS.match(name):
                    add(path)
            elif name.endswith('.aar'):
                d = os.path.join(aar_dir, name[:-4])
                with zipfile.ZipFile(path) as z:
                    z.extractall(d)
                libs = os.path.join(d, 'libs')
                inner = sorted(os.path.join(libs, f) for f in os.listdir(libs)) if os.path.isdir(libs) else []
                for jar in [os.path.join(d, 'classes.jar')] + inner:
                    if jar.endswith('.jar') and os.path.exists(jar):
                        add(jar)
                m = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read())
                packages.append(m.group(1))
                if os.path.isdir(os.path.join(d, 'res')):
                    relink_safe(os.path.join(d, 'res'))
                    res_dirs.append(os.path.join(d, 'res'))
    return res_dirs, packages


def left_out():
    """The files and folders that the README lists under 'Left out of the build'."""
    text = open(os.path.join(ROOT, 'README.md'), encoding='utf-8').read()
    block = text.split('<!-- left-out -->')[1]
    return [m.group(1).rstrip('/') for m in re.finditer(r'^- `([^`]+)`', block, re.M)]


def stage():
    src = os.path.join(T, 'src-main')
    shutil.rmtree(src, ignore_errors=True)
    inc = [p.rstrip('/') for p in os.environ.get('INCLUDE', '').split(':') if p]
    out = [o for o in left_out() if not any(o == i or o.startswith(i + '/') for i in inc)]
    for base in ('src/main/java', 'stubs/main'):
        top = os.path.join(ROOT, base)
        for d, _, files in os.walk(top):
            for f in files:
                rel = os.path.relpath(os.path.join(d, f), top)
                if any(rel == o or rel.startswith(o + '/') for o in out):
                    continue
                dst = os.path.join(src, rel)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                os.symlink(os.path.join(d, f), dst)


def link(res_dirs, packages):
    gen = os.path.join(T, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(T, 'app.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '-J', gen, '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(ROOT, 'src/main/res')]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['--auto-add-overlay', '--extra-packages', ':'.join(packages), '-I', FRAMEWORK, '-F', apk]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    run(cmd)
    cfg = os.path.join(T, 'test-config/com/android/tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.prirovo.pressdemo\n'
                % (apk, os.path.join(ROOT, 'src/main/AndroidManifest.xml')))


if __name__ == '__main__':
    res_dirs, packages = unpack(fetch())
    stage()
    link(res_dirs, packages)
