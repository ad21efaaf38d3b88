// Run by gmavenplus in `initialize`. Maven resolves AARs but puts none on a class path, and there is no
// Android Gradle plugin, so this: 1. unpacks each AAR into target/aar (jetified first if it still uses
// android.support), 2. swaps the AAR artifact's file for its classes.jar, so kapt, kotlinc, javac and surefire
// all see it, 3. runs aapt v1 on app + AAR res (R.java, target/resources.ap_), 4. writes Robolectric's config.
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.*
import java.util.zip.*
import javax.tools.ToolProvider
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def main = new File(project.basedir, 'src/main'), tgt = new File(project.build.directory)
def gen = new File(tgt, 'generated-sources/aapt'), apk = new File(tgt, 'resources.ap_')
def jar = new DefaultArtifactHandler('jar'); jar.addedToClasspath = true
def aapt = ['aapt', 'package', '-f', '--auto-add-overlay', '-I', '/usr/share/android-framework-res/framework-res.apk',
    '-M', "$main/AndroidManifest.xml", '-S', "$main/res"] // first -S wins: app res, then AARs in dependency order
def pkgs = [], assets = ["$main/assets"]

project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def d = new File(tgt, "aar/$a.groupId/$a.artifactId-$a.version")
  if (!d.exists()) {
    def tmp = new File("${d}.tmp"), aar = new File("${d}.jetified.aar")
    tmp.deleteDir()
    def src = a.file
    if (supportOnly(src)) {
      Processor.getField('Companion').get(null) // in Groovy, Processor.Companion is the nested class
          .createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
          .transform2([new FileMapping(src, aar)] as Set, true, false)
      src = aar
    }
    new ZipFile(src).withCloseable { z ->
      z.entries().findAll { !it.directory && !it.name.contains('..') }.each { e ->
        def f = new File(tmp, e.name); f.parentFile.mkdirs(); z.getInputStream(e).withCloseable { f.bytes = it.bytes }
      }
    }
    fixRes(new File(tmp, 'res'))
    aar.delete(); tmp.renameTo(d)
  }
  a.artifactHandler = jar
  a.file = new File(d, 'classes.jar')
  def rTxt = new File(d, 'R.txt') // empty: no resources
  if (a.scope in ['compile', 'runtime'] && new File(d, 'res').list() && (!rTxt.exists() || rTxt.length())) {
    aapt += ['-S', "$d/res"]
    pkgs << (new File(d, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1] // needs an R class
  }
  assets << "$d/assets"
}
assets.findAll { new File(it).list() }.each { aapt += ['-A', it] }
def rDir = new File(tgt, 'r-classes'), stamp = new File(tgt, 'r.stamp'), rSrc = []
def inputs = [new File(main, 'AndroidManifest.xml'), new File(project.basedir, 'pom.xml')]
['res', 'assets'].each { def f = new File(main, it); if (f.exists()) { inputs << f; f.eachFileRecurse { inputs << it } } }
if (inputs.any { it.lastModified() >= stamp.lastModified() }) { // else R and the apk are up to date
  stamp.delete(); gen.mkdirs(); rDir.mkdirs()
  aapt += ['-m', '-J', gen, '-F', apk] + (pkgs ? ['--extra-packages', pkgs.unique().join(':')] : [])
  def p = aapt*.toString().execute()
  p.waitForProcessOutput(System.out, System.err)
  if (p.exitValue()) throw new IllegalStateException("failed: ${aapt.join(' ')}")
  // R classes are compiled once, here, and put on the class path like a library: kapt, kotlinc and javac
  // would otherwise each parse ~50 MB of R.java
  gen.eachFileRecurse { if (it.name == 'R.java') rSrc << it.path }
  if (ToolProvider.systemJavaCompiler.run(null, null, null, (['-d', rDir.path] + rSrc) as String[])) throw new IllegalStateException('javac R')
  stamp.text = ''
}
def r = new DefaultArtifact(project.groupId, 'R', project.version, 'compile', 'jar', null, jar)
r.file = rDir
project.resolvedArtifacts = [r] + project.artifacts as LinkedHashSet
project.addCompileSourceRoot("$main/kotlin")
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_resource_apk=$apk\nandroid_merged_manifest=$main/AndroidManifest.xml\n"

// Jetify (android.support -> androidx, like Gradle's android.enableJetifier) only libraries that don't use
// androidx yet: androidx.core itself keeps some android.support names on purpose.
boolean supportOnly(File aar) {
  new ZipFile(aar).withCloseable { z ->
    def e = z.getEntry('classes.jar'), s = new StringBuilder()
    if (e) new ZipInputStream(z.getInputStream(e)).withCloseable { i -> while (i.nextEntry) s << new String(i.readAllBytes(), 'ISO-8859-1') }
    s.contains('android/support/') && !s.contains('androidx/')
  }
}

// aapt v1 vs. res of recent AARs: drop -vNN dirs above framework-res's API 29 (they name unknown framework
// resources), rewrite values only aapt2 accepts, and declare every @+id up front (aapt v1 wants @+id before @id).
def fixRes(File res) {
  if (!res.exists()) return
  res.eachDir { def m = it.name =~ /-v(\d+)(-|$)/; if (m.find() && (m.group(1) as int) > 29) it.deleteDir() }
  def ids = new TreeSet()
  res.eachFileRecurse { f ->
    if (!f.name.endsWith('.xml') || f.parentFile.name.startsWith('raw')) return
    def x = f.getText('ISO-8859-1')
    ids.addAll((x =~ /@\+id\/([\w.]+)/).collect { it[1] })
    if (!f.parentFile.name.startsWith('values')) return
    def y = x.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        .replaceAll(/<dimen\s+name="([^"]+)">\s*([-0-9.]+%p?)\s*<\/dimen>/, '<item type="dimen" format="fraction" name="$1">$2</item>')
        .replaceAll(/<attr\s+format="[^"]*"\s+(name="android:)/, '<attr $1')
        .replaceAll(/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/, '$1')
    if (y != x) f.setText(y, 'ISO-8859-1')
  }
  if (!ids) return
  new File(res, 'values').mkdirs()
  new File(res, 'values/aapt1_ids.xml').text = '<resources>' + ids.collect { "<item type=\"id\" name=\"$it\"/>" }.join('\n') + '</resources>\n'
}
