// Android build step for a plain Maven build, run by gmavenplus-plugin in generate-sources
// (after Maven has resolved the dependencies, before kapt/kotlinc/javac).
//
//  1. Every resolved dependency of type aar (any scope) is unzipped to target/aar/<g>/<a>-<v>/
//     and the artifact is re-pointed at its classes.jar and marked "added to class path", so kapt,
//     kotlinc, javac and surefire see it like a jar, in its own scope (test AARs such as
//     androidx.test:monitor only on the test class path).
//  2. Debian's aapt (v1) links src/main/res plus every AAR's res/ against framework-res.apk (API 29):
//     the app's R.java, target/resources.ap_, and (from each AAR's R.txt) the AARs' R classes.
//  3. R2.java (ButterKnife) = the app's R with final ids, renamed; the framework's
//     com.drarerex.frame.R = the same table under the framework's package (one linked table).
//  0. The sources compiled are src/main/java and stubs/ less the first-commit files named in
//     out-of-build.txt (those that do not compile yet): a copy in target/generated-sources/app.
//  4. target/test-classes/com/android/tools/test_config.properties tells Robolectric where the
//     manifest and the resource APK are (what the Android Gradle plugin would write).
//  5. If a Kotlin source imports kotlinx.android.synthetic.*, extension properties standing in for
//     kotlin-android-extensions' synthetic views are generated from the app's layouts.
// Needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res).
import groovy.io.FileType
import org.apache.maven.artifact.handler.DefaultArtifactHandler

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def props = project.properties
File target = new File(project.build.directory)
File base = project.basedir
String appPackage = props.getProperty('app.package')
String aapt = props.getProperty('android.aapt', 'aapt')
String frameworkRes = props.getProperty('android.framework.res', '/usr/share/android-framework-res/framework-res.apk')
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
File assets = new File(base, 'src/main/assets')
File gen = new File(target, 'generated-sources/aapt')
File resourceApk = new File(target, 'resources.ap_')
File javaSrc = new File(base, 'src/main/java')
File stubs = new File(base, 'stubs')
File appSrc = new File(target, 'generated-sources/app')

// 0. src/main/java + stubs/ less out-of-build.txt, copied to one source root
Set<String> outOfBuild = new HashSet<>()
File outList = new File(base, 'out-of-build.txt')
if (outList.isFile()) outList.eachLine('UTF-8') { String line ->
    line = line.trim()
    if (line && !line.startsWith('#')) outOfBuild << line
}
appSrc.deleteDir()
int copied = 0
[javaSrc, stubs].each { File root ->
    if (!root.isDirectory()) return
    root.eachFileRecurse(FileType.FILES) { File f ->
        String rel = base.toPath().relativize(f.toPath()).toString().replace(File.separator, '/')
        if (outOfBuild.contains(rel) || !(f.name.endsWith('.java') || f.name.endsWith('.kt'))) return
        File out = new File(appSrc, root.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        java.nio.file.Files.copy(f.toPath(), out.toPath())
        copied++
    }
}
project.compileSourceRoots.remove(javaSrc.path)
project.compileSourceRoots.remove(javaSrc.absolutePath)
project.addCompileSourceRoot(appSrc.path)
log.info("android-build: ${copied} source files in the build, ${outOfBuild.size()} first-commit files out of it")

if (!new File(frameworkRes).isFile()) {
    throw new IllegalStateException("$frameworkRes missing: apt-get install aapt android-framework-res")
}

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { ZipEntry e ->
            File out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath + File.separator)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { is -> out.withOutputStream { os -> os << is } }
        }
    }
}

// aapt v1 rejects a few things that aapt2 (and so every AAR) uses; rewrite them in the copy.
def fixForAapt1 = { File res ->
    if (!res.isDirectory()) return
    res.eachFileRecurse(FileType.FILES) { File f ->
        if (!f.name.endsWith('.xml')) return
        String dir = f.parentFile.name
        String text = f.getText('UTF-8')
        String fixed = text
        if (dir.startsWith('values')) {
            fixed = fixed.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            fixed = fixed.replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"\s*\/>/, '<attr name="$1"/>')
        } else if (dir.startsWith('layout')) {
            fixed = fixed.replace('="@id/', '="@+id/')
        }
        if (fixed != text) f.setText(fixed, 'UTF-8')
    }
}

// An AAR's libs/*.jar are merged with its classes.jar into one jar.
def mergeJars = { List<File> jars, File out ->
    Set<String> seen = new HashSet<>()
    new ZipOutputStream(out.newOutputStream()).withCloseable { zos ->
        jars.each { jar ->
            new ZipFile(jar).withCloseable { zf ->
                zf.entries().each { ZipEntry e ->
                    if (e.directory || !seen.add(e.name)) return
                    zos.putNextEntry(new ZipEntry(e.name))
                    zf.getInputStream(e).withCloseable { is -> zos << is }
                    zos.closeEntry()
                }
            }
        }
    }
}

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

List<File> resDirs = []
def aars = project.artifacts.findAll { it.type == 'aar' }.sort { it.groupId + ':' + it.artifactId }
aars.each { a ->
    File aar = a.file
    File dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.baseVersion}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.isFile() || stamp.lastModified() < aar.lastModified()) {
        dir.deleteDir()
        dir.mkdirs()
        unzip(aar, dir)
        fixForAapt1(new File(dir, 'res'))
        List<File> jars = [new File(dir, 'classes.jar')]
        File libs = new File(dir, 'libs')
        if (libs.isDirectory()) jars.addAll(libs.listFiles().findAll { it.name.endsWith('.jar') }.sort())
        if (jars.size() > 1) mergeJars(jars, new File(dir, 'all-classes.jar'))
        stamp.text = aar.path
    }
    File merged = new File(dir, 'all-classes.jar')
    a.file = merged.isFile() ? merged : new File(dir, 'classes.jar')
    a.artifactHandler = handler
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
}

gen.deleteDir()
gen.mkdirs()
File symbols = new File(target, 'aapt-symbols')
symbols.mkdirs()
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay',
                    '-M', manifest.path, '-I', frameworkRes, '-J', gen.path, '-F', resourceApk.path,
                    '--output-text-symbols', symbols.path,
                    '-S', appRes.path]           // the app's res first: the first -S wins
resDirs.each { cmd += ['-S', it.path] }       // AAR res/ are overlays
// -Dcarbon.backend.port=N: the assets' url.properties and the tests' backend stand-in use port N
// instead of 8765, so that builds of several checkouts can run their tests at once.
String backendPort = session.userProperties.getProperty('carbon.backend.port')
if (backendPort && assets.isDirectory()) {
    File portAssets = new File(target, 'assets')
    assets.eachFileRecurse(FileType.FILES) { File f ->
        File copy = new File(portAssets, assets.toPath().relativize(f.toPath()).toString())
        copy.parentFile.mkdirs()
        copy.bytes = f.bytes
    }
    File urls = new File(portAssets, 'url.properties')
    urls.text = urls.text.replace(':8765/', ":$backendPort/")
    assets = portAssets
}
if (assets.isDirectory()) cmd += ['-A', assets.path]
Process p
try {
    p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
} catch (IOException e) {
    throw new IllegalStateException("cannot run '$aapt': apt-get install aapt android-framework-res", e)
}
String aaptOut = p.inputStream.getText('UTF-8')
if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$aaptOut\ncommand: ${cmd.join(' ')}")

// R classes of the AARs, as the Android Gradle plugin makes them: each library's own symbols (its
// R.txt) with the ids the app's link assigned (aapt's R.txt). aapt's --extra-packages would give
// every library a copy of the whole table (here 43 x 40k lines: kapt and javac took 40 s more).
Map<String, String> linked = [:]
def symbolLine = ~/^(int(?:\[\])?) (\w+) (\w+) (.*)$/
new File(symbols, 'R.txt').eachLine('UTF-8') { String line ->
    def m = symbolLine.matcher(line)
    if (m.matches()) linked[m.group(2) + '/' + m.group(3)] = m.group(4)
}
int libraryClasses = 0
int dropped = 0
aars.each { a ->
    File dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.baseVersion}")
    File rTxt = new File(dir, 'R.txt')
    def pm = (new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/)
    if (!rTxt.isFile() || rTxt.length() == 0 || !pm.find() || pm.group(1) == appPackage) return
    String pkg = pm.group(1)
    Map<String, List<String>> byType = new TreeMap<>()
    rTxt.eachLine('UTF-8') { String line ->
        def m = symbolLine.matcher(line)
        if (!m.matches()) return
        String value = linked[m.group(2) + '/' + m.group(3)]
        if (value == null) {   // a resource of another version of a dependency: AGP drops these too
            dropped++
            log.debug("android-build: $pkg R.${m.group(2)}.${m.group(3)} not in the linked table")
            return
        }
        byType.computeIfAbsent(m.group(2)) { [] } << "        public static final ${m.group(1)} ${m.group(3)} = $value;".toString()
    }
    File out = new File(gen, pkg.replace('.', '/') + '/R.java')
    if (out.exists()) return   // two AARs with one package: the first wins (same table)
    File committed = new File(javaSrc, pkg.replace('.', '/'))
    if (new File(committed, 'R.java').isFile() || new File(committed, 'R$id.java').isFile()) return   // the project's own copy
    out.parentFile.mkdirs()
    StringBuilder sb = new StringBuilder("/* Generated from ${a.artifactId}'s R.txt and the app's resource table. */\n")
    sb << "package $pkg;\n\npublic final class R {\n    private R() {}\n"
    byType.each { String type, List<String> fields ->
        sb << "\n    public static final class $type {\n        private $type() {}\n"
        fields.each { sb << it << '\n' }
        sb << "    }\n"
    }
    sb << "}\n"
    out.setText(sb.toString(), 'UTF-8')
    libraryClasses++
}

File rJava = new File(gen, appPackage.replace('.', '/') + '/R.java')
new File(rJava.parentFile, 'R2.java').text =
        rJava.getText('UTF-8').replaceFirst(/(?m)^public final class R \{/, 'public final class R2 {')
File frameR = new File(gen, 'com/drarerex/frame/R.java')
frameR.parentFile.mkdirs()
frameR.text = rJava.getText('UTF-8').replaceFirst(/(?m)^package [\w.]+;/, 'package com.drarerex.frame;')
project.addCompileSourceRoot(gen.path)

// 5. Stand-in for kotlin-android-extensions' synthetic views (the compiler plugin cannot run in
//    kotlin-maven-plugin): for each layout, package kotlinx.android.synthetic.main.<layout> with
//    extension properties on Activity, Dialog and androidx Fragment, and .view with ones on View.
//    Only generated when some Kotlin source imports kotlinx.android.synthetic.
boolean usesSynthetic = project.compileSourceRoots.any { String root ->
    File r = new File(root)
    boolean found = false
    if (r.isDirectory()) r.eachFileRecurse(FileType.FILES) { File f ->
        if (!found && f.name.endsWith('.kt') && f.getText('UTF-8').contains('kotlinx.android.synthetic')) found = true
    }
    found
}
File synthetic = new File(target, 'generated-sources/synthetic')
synthetic.deleteDir()
if (usesSynthetic) {
    boolean hasFragment = project.artifacts.any { it.groupId == 'androidx.fragment' && it.artifactId == 'fragment' }
    Set<String> kotlinKeywords = ['as', 'break', 'class', 'continue', 'do', 'else', 'false', 'for', 'fun', 'if', 'in',
                                  'interface', 'is', 'null', 'object', 'package', 'return', 'super', 'this', 'throw',
                                  'true', 'try', 'typealias', 'typeof', 'val', 'var', 'when', 'while'] as Set
    def viewClass = { org.w3c.dom.Element e ->
        String tag = e.tagName
        if (tag == 'view') tag = e.getAttribute('class') ?: 'View'
        if (tag.contains('.')) return tag
        if (tag in ['View', 'ViewGroup', 'ViewStub', 'SurfaceView', 'TextureView']) return "android.view.$tag"
        if (tag == 'WebView') return 'android.webkit.WebView'
        if (tag == 'include') return 'android.view.View'
        return "android.widget.$tag"
    }
    def xml = javax.xml.parsers.DocumentBuilderFactory.newInstance()   // not namespace-aware: "android:id"
    Map<String, Map<String, String>> layouts = [:].withDefault { [:] }   // layout -> id -> class
    appRes.eachDirMatch(~/layout.*/) { File dir ->
        dir.eachFileMatch(~/.*\.xml/) { File f ->
            Map<String, String> ids = layouts[f.name - '.xml']
            def all = xml.newDocumentBuilder().parse(f).getElementsByTagName('*')
            for (int i = 0; i < all.length; i++) {
                org.w3c.dom.Element e = (org.w3c.dom.Element) all.item(i)
                String id = e.getAttribute('android:id')
                if (!(id =~ /^@\+?id\//) || e.tagName in ['fragment', 'merge', 'requestFocus', 'tag']) continue
                String name = id.replaceFirst(/^@\+?id\//, '')
                String cls = viewClass(e)
                ids[name] = (ids.containsKey(name) && ids[name] != cls) ? 'android.view.View' : cls
            }
        }
    }
    layouts.each { String layout, Map<String, String> ids ->
        String pkg = "kotlinx.android.synthetic.main.$layout"
        def prop = { String id -> kotlinKeywords.contains(id) ? "`$id`" : id }
        StringBuilder main = new StringBuilder("@file:Suppress(\"unused\", \"UNNECESSARY_NOT_NULL_ASSERTION\")\npackage $pkg\n\nimport ${appPackage}.R\n\n")
        StringBuilder view = new StringBuilder("@file:Suppress(\"unused\", \"UNNECESSARY_NOT_NULL_ASSERTION\")\npackage ${pkg}.view\n\nimport ${appPackage}.R\n\n")
        ids.each { String id, String cls ->
            String find = "findViewById<$cls>(R.id.$id)!!"
            main << "val android.app.Activity.${prop(id)}: $cls get() = $find\n"
            main << "val android.app.Dialog.${prop(id)}: $cls get() = $find\n"
            if (hasFragment) main << "val androidx.fragment.app.Fragment.${prop(id)}: $cls get() = requireView().$find\n"
            view << "val android.view.View.${prop(id)}: $cls get() = $find\n"
        }
        File dir = new File(synthetic, pkg.replace('.', '/'))
        new File(dir, 'view').mkdirs()
        new File(dir, 'Synthetic.kt').text = main.toString()
        new File(dir, 'view/Synthetic.kt').text = view.toString()
    }
    project.addCompileSourceRoot(synthetic.path)
    log.info("android-build: synthetic-view stand-ins for ${layouts.size()} layouts in $synthetic")
}

File testConfig = new File(target, 'test-classes/com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${resourceApk.absolutePath}
android_custom_package=$appPackage
"""
log.info("android-build: ${aars.size()} AARs on the class path, R for the app + ${libraryClasses} AAR packages ($dropped stale R.txt symbols dropped), ${resourceApk.length().intdiv(1024)} KiB resources.ap_")
