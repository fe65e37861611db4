/*
 * Draws a four-character captcha: the text is fixed once per instance at construction, and each
 * encode call renders it as an 80 by 30 PNG with fresh random noise lines, colours and vertical
 * jitter, so repeated calls give different images of the same answer.
 */
package com.quaralia.basic.faces.verifycode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

/**
 * 登录图形验证码：随机 4 位字符，画成 PNG 图片（答案由调用方存入会话 verifycodevalue+标识）
 */
public class VerifyCode
{
    /**
     * 32 symbols that leave out I, O, 0 and 1, so four independent picks give 32^4 = 1,048,576
     * possible codes.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String code;

    public VerifyCode()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        code = sb.toString();
    }

    /**
     * 验证码答案（大写）
     */
    public String getCode()
    {
        return code;
    }

    /**
     * 把验证码图片以 PNG 写入 out；out 为 null 时只生成图片（预热图片编码器）
     */
    public void encode(OutputStream out)
    {
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        for (int i = 0; i < 6; i++) {
            // Noise channels stay below 200 and text channels below 150, so the text tends to be
            // darker than the lines on the white background.
            g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
            g.drawLine(RANDOM.nextInt(80), RANDOM.nextInt(30), RANDOM.nextInt(80), RANDOM.nextInt(30));
        }
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(RANDOM.nextInt(150), RANDOM.nextInt(150), RANDOM.nextInt(150)));
            // Glyphs start at x = 6, 24, 42 and 60 inside the 80-pixel width, and the baseline
            // varies from 20 to 24 because nextInt(5) - 2 spans -2 to 2.
            g.drawString(String.valueOf(code.charAt(i)), 6 + i * 18, 22 + RANDOM.nextInt(5) - 2);
        }
        g.dispose();
        try {
            // A null stream gets a throwaway buffer, so the image is still encoded and then
            // discarded.
            ImageIO.write(image, "png", out == null ? new ByteArrayOutputStream() : out);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
