// Runs in generate-sources (gmavenplus): puts the Android libraries on the class path and makes R.
// 1. Each AAR dependency is unpacked into target/aar/<name>; its classes.jar and libs/*.jar go into
//    target/classes (test-only AARs into target/test-classes), since Maven puts no AAR on a class path.
// 2. RoboGuice 3 (built on android.support) is turned into an androidx jar by jetifier, into target/classes.
// 3. Debian's aapt makes R for the app and every AAR from src/main/res, the AARs' res and the manifest.
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)

def unzip = { File zip, File dest, Closure<Boolean> accept ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (e.isDirectory() || !accept(e.name)) return
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << z.getInputStream(e) }
        }
    }
}
def unzipClasses = { File jar, File dest ->
    unzip(jar, dest) { String n -> !n.startsWith('META-INF/') }
    // Service registrations (e.g. each ACRA plug-in's) are merged, not overwritten.
    new ZipFile(jar).withCloseable { z ->
        z.entries().findAll { !it.isDirectory() && it.name.startsWith('META-INF/services/') }.each { e ->
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            def known = out.exists() ? out.readLines('UTF-8') : []
            z.getInputStream(e).getText('UTF-8').readLines().findAll { it.trim() && !known.contains(it) }.each { out << it + '\n' }
        }
    }
}

def aarRoot = new File(target, 'aar')
def aars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}.${a.artifactId}")
    if (!dir.exists()) {
        unzip(a.file, dir) { true }
        // aapt v1 rejects the <id name=.../> shorthand of newer AARs' values.
        def res = new File(dir, 'res')
        if (res.isDirectory()) res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def t = f.getText('UTF-8')
                def u = t.replaceAll(/<id name=/, '<item type="id" name=').replaceAll(/<\/id>/, '</item>')
                if (t != u) f.setText(u, 'UTF-8')
            }
        }
    }
    def dest = a.scope == 'test' ? testClasses : classes
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
    jars.findAll { it.name.endsWith('.jar') && it.exists() }.each { unzipClasses(it, dest) }
    if (a.scope != 'test') aars << dir
}

// apklibs (ViewPagerIndicator): sources with their android.support imports mapped to androidx
// (and a private method that newer SDKs' LinearLayout declares protected made protected)
def supportToAndroidx = ['android.support.v4.view.PagerAdapter': 'androidx.viewpager.widget.PagerAdapter',
                         'android.support.v4.view.ViewPager': 'androidx.viewpager.widget.ViewPager',
                         'android.support.v4.view.': 'androidx.core.view.',
                         'private boolean hasDividerBeforeChildAt': 'protected boolean hasDividerBeforeChildAt']
def apklibSrc = new File(target, 'generated-sources/apklib')
project.artifacts.findAll { it.type == 'apklib' }.each { a ->
    def dir = new File(target, "apklib/${a.artifactId}")
    if (!dir.exists()) unzip(a.file, dir) { String n -> !n.startsWith('libs/') }
    new File(dir, 'src').eachFileRecurse { f ->
        if (!f.name.endsWith('.java')) return
        def text = f.getText('UTF-8')
        supportToAndroidx.each { from, to -> text = text.replace(from, to) }
        def out = new File(apklibSrc, f.path.substring(new File(dir, 'src').path.length()))
        out.parentFile.mkdirs()
        out.setText(text, 'UTF-8')
    }
    aars << dir
}
if (apklibSrc.exists()) project.addCompileSourceRoot(apklibSrc.path)

// RoboGuice through jetifier
def jetifyIn = new File(target, 'jetify/roboguice-3.0.1.jar')
def jetifyOut = new File(target, 'jetify/roboguice-3.0.1-androidx.jar')
if (jetifyIn.exists() && !jetifyOut.exists()) {
    def Processor = Class.forName('com.android.tools.build.jetifier.processor.Processor')
    def companion = Processor.getField('Companion').get(null)
    def config = Class.forName('com.android.tools.build.jetifier.core.config.ConfigParser').getField('INSTANCE').get(null).loadDefaultConfig()
    def processor = companion.createProcessor3(config, false, false, true, false, false, null)
    def FileMapping = Class.forName('com.android.tools.build.jetifier.processor.FileMapping')
    processor.transform2([FileMapping.newInstance(jetifyIn, jetifyOut)] as Set, true, false)
}
if (jetifyOut.exists()) unzipClasses(jetifyOut, classes)

// R through aapt
def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def packages = ['net.talromex.android.lib.common', 'net.talromex.android.lib.core']
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path]
def appRes = new File(project.basedir, 'src/main/res')
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
def appAssets = new File(project.basedir, 'src/main/assets')
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
aars.each { dir ->
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) cmd += ['-S', res.path]
    def pkg = (new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/)
    if (pkg.find()) packages << pkg.group(1)
}
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk',
        '-J', rDir.path, '-F', new File(target, 'resources.ap_').path,
        '--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)
project.addCompileSourceRoot(rDir.path)
