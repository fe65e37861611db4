/*
 * Converts an office document by running LibreOffice's soffice headless into a fresh temporary
 * directory, then moves the produced file onto the requested target path. The output format is
 * taken from the target's extension. The process gets a private user profile inside that temp
 * directory. The whole directory is deleted afterwards, whether conversion succeeded, failed or
 * timed out.
 */
package com.quaralia.core.utils.office;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * Office 文档转换：交给 LibreOffice（soffice --headless --convert-to）完成
 */
public class OfficeConvertUtil
{
    /**
     * Upper bound for one soffice run; past it the process is killed and the call fails.
     */
    private static final long TIMEOUT_SECONDS = 120;

    /**
     * 把 sourcePath 转成 targetPath 扩展名所示的格式（如 pdf），写到 targetPath
     */
    public static void wordConvert(String sourcePath, String targetPath)
    {
        File source = new File(sourcePath);
        File target = new File(targetPath);
        // The format given to --convert-to is everything after the last dot of the target name, so
        // report.pdf gives pdf; a name without a dot yields the whole name, since lastIndexOf
        // returns -1 and the substring starts at 0.
        String type = target.getName().substring(target.getName().lastIndexOf('.') + 1);
        File outDir = null;
        Process process = null;
        try {
            outDir = Files.createTempDirectory("officeconvert").toFile();
            // 独立的用户配置目录，避免与其它正在运行的 soffice 实例冲突
            File profile = new File(outDir, "profile");
            process = new ProcessBuilder("soffice", "-env:UserInstallation=" + profile.toURI(),
                    "--headless", "--convert-to", type, "--outdir", outDir.getAbsolutePath(),
                    source.getAbsolutePath()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IllegalStateException("文档转换超时：" + sourcePath);
            }
            String name = source.getName();
            int dot = name.lastIndexOf('.');
            // The expected output is the source's base name plus the new extension, so a.b.docx
            // converted to pdf is looked for as a.b.pdf; a name whose only dot is at index 0, such
            // as .doc, keeps the whole name and becomes .doc.pdf.
            File converted = new File(outDir, (dot > 0 ? name.substring(0, dot) : name) + "." + type);
            // A zero exit code alone is not enough; the converted file must also exist before it
            // is moved.
            if (process.exitValue() != 0 || !converted.isFile()) {
                throw new IllegalStateException("文档转换失败：" + sourcePath);
            }
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            Files.move(converted.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        catch (InterruptedException e) {
            // On interrupt, the soffice process's descendants are killed first, then the process
            // itself, and the thread's interrupt flag is restored before failing.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        finally {
            // Runs on every path and removes the temp directory together with the profile; outDir
            // stays null only when creating it threw.
            deleteTree(outDir);
        }
    }

    /**
     * Depth-first delete: children go before their directory because File.delete cannot remove a
     * non-empty directory; individual failures are ignored.
     */
    private static void deleteTree(File file)
    {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
