/*
 * Builds PNG thumbnails no larger than 128 pixels on either side and caches them as files named by
 * key under the thumbnail directory of qbpms.home. setupDirectory sets that directory after
 * construction, so toFile, exists and createThumbnail depend on it having run.
 */
package com.pelvirio.bpms.core.file;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ThumbnailService {

	private static final Logger log = LoggerFactory.getLogger(ThumbnailService.class);
	private File thumbnailHome;
	private static final int THUMBNAIL_MAX_SIZE_PX = 128;
	private static final String THUMBNAIL_FORMAT = "png";
	
	public boolean exists(String key) {
		return toFile(key).exists();
	}
	
	public File createThumbnail(InputStream is, String key) throws IOException {
		File thumbnailFile = toFile(key);
		
		try {
			long start = System.currentTimeMillis();
			
			BufferedImage image = ImageIO.read(is);
			// ImageIO returns null for formats it has no reader for; that case is reported as an
			// IOException.
			if(image == null) {
				throw new IOException("unsupported image format: " + key);
			}
			int srcWidth = image.getWidth();
			int srcHeight = image.getHeight();
			
			int width = srcWidth;
			int height = srcHeight;
			// 最大サイズを超える場合は縦横比を保って縮小する
			if(width > THUMBNAIL_MAX_SIZE_PX || height > THUMBNAIL_MAX_SIZE_PX) {
				// Uses the smaller ratio so both sides fit. Example: 1024x512 gives min(0.125,
				// 0.25) = 0.125 and a 128x64 thumbnail; the int cast truncates. Images within the
				// limit keep their size.
				double scale = Math.min(
					(double)THUMBNAIL_MAX_SIZE_PX / (double)srcWidth,
					(double)THUMBNAIL_MAX_SIZE_PX / (double)srcHeight);
					
				width = (int)(srcWidth * scale);
				height = (int)(srcHeight * scale);
			}
			// A TYPE_CUSTOM image type cannot be passed to the BufferedImage constructor, so ARGB
			// is used instead.
			int imageType = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
			BufferedImage shrinkImage = new BufferedImage(width, height, imageType);
			Graphics2D g2d = shrinkImage.createGraphics();
			g2d.setBackground(Color.WHITE);
			// Filling with white first gives transparent source areas a white background once the
			// image is drawn on top.
			g2d.clearRect(0, 0, width, height);
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
			
			// リサイズして描画
			g2d.drawImage(image, 0, 0, width, height, null);
			ImageIO.write(shrinkImage, THUMBNAIL_FORMAT, thumbnailFile);
			
			long elapsed = System.currentTimeMillis() - start;
			log.info(new StringBuilder()
				.append("generate thumbnail: ")
				.append(thumbnailFile.getName())
				.append(" (")
				.append(elapsed)
				.append(" ms)")
				.toString());
		} finally {
			// Closes the caller's stream even when reading or writing fails.
			IOUtils.closeQuietly(is);
		}
		
		return thumbnailFile;
	}
	
	/**
	 * Example: key qfile42 maps to qfile42.png in the thumbnail directory.
	 */
	public File toFile(String key) {
		return new File(thumbnailHome, new StringBuilder()
			.append(key)
			.append(".")
			.append(THUMBNAIL_FORMAT)
			.toString());
	}
	
	@PostConstruct
	public void setupDirectory() throws Exception {
		this.thumbnailHome = new File(System.getProperty("qbpms.home"), "thumbnail");
		
		if(!this.thumbnailHome.exists()) {
			log.info(new StringBuilder()
				.append("make thumbmail directory: ")
				.append(this.thumbnailHome.getAbsolutePath())
				.toString());
			// mkdir creates only the last level, so qbpms.home itself must already exist; its
			// result is not checked.
			this.thumbnailHome.mkdir();
		}
	}
}
