// Stand-in for the product's licence module: gives this machine's serial read from the machine; makes no key, passes no check.
package com.quaralia.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 本机序列号（许可证文件绑定的机器）
 */
public class LicenseInstall
{
    private LicenseInstall()
    {
    }

    /**
     * 依次取：磁盘序列号、主板/整机序列号、整机UUID、系统机器标识；都取不到时为空串
     */
    public static String getSerialNum()
    {
        try (DirectoryStream<Path> disks = Files.newDirectoryStream(Paths.get("/sys/block"))) {
            for (Path disk : disks) {
                String serial = read(disk.resolve("device/serial"));
                if (!serial.isEmpty()) {
                    return serial;
                }
            }
        }
        catch (IOException | RuntimeException e) {
            // 非Linux或无权限，继续取下一来源
        }
        for (String file : new String[] {"/sys/class/dmi/id/product_serial", "/sys/class/dmi/id/board_serial",
                "/sys/class/dmi/id/product_uuid", "/etc/machine-id", "/var/lib/dbus/machine-id" }) {
            String serial = read(Paths.get(file));
            if (!serial.isEmpty()) {
                return serial;
            }
        }
        return "";
    }

    private static String read(Path path)
    {
        try {
            return Files.isReadable(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim() : "";
        }
        catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
