/*
 * Stand-in for com.facebook.animated.gif.GifImage of Fresco 2.5.0 (animated-gif), whose decoder is
 * native code that can't load on the JVM. Frames are decoded with javax.imageio's GIF reader;
 * only the byte-buffer input (Fresco's BUFFER_MEMORY chunks) is readable here.
 */
package com.facebook.animated.gif;

import android.graphics.Bitmap;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo.BlendOperation;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo.DisposalMethod;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.animated.base.AnimatedImageFrame;
import com.facebook.imagepipeline.animated.factory.AnimatedImageDecoder;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

public class GifImage implements AnimatedImage, AnimatedImageDecoder {

  private int mWidth;
  private int mHeight;
  private final List<Frame> mFrames = new ArrayList<>();
  private Bitmap.Config mDecodeBitmapConfig;

  public GifImage() {}

  @Override
  public AnimatedImage decodeFromNativeMemory(long nativePtr, int sizeInBytes, ImageDecodeOptions options) {
    throw new UnsupportedOperationException("native memory can't be read on the JVM");
  }

  @Override
  public AnimatedImage decodeFromByteBuffer(ByteBuffer byteBuffer, ImageDecodeOptions options) {
    ByteBuffer buffer = byteBuffer.duplicate();
    buffer.rewind();
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    GifImage image = new GifImage();
    image.mDecodeBitmapConfig = options.animatedBitmapConfig;
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
      reader.setInput(in);
      IIOMetadataNode screen = child(
          reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
      image.mWidth = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
      image.mHeight = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
      int count = reader.getNumImages(true);
      for (int i = 0; i < count; i++) {
        BufferedImage picture = reader.read(i);
        Object tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode descriptor = child(tree, "ImageDescriptor");
        IIOMetadataNode control = child(tree, "GraphicControlExtension");
        Frame frame = new Frame();
        frame.width = picture.getWidth();
        frame.height = picture.getHeight();
        frame.x = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
        frame.y = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
        frame.pixels = picture.getRGB(0, 0, frame.width, frame.height, null, 0, frame.width);
        if (control != null) {
          frame.durationMs = Integer.parseInt(control.getAttribute("delayTime")) * 10;
          frame.disposal = control.getAttribute("disposalMethod");
        }
        image.mFrames.add(frame);
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("cannot decode gif", e);
    } finally {
      reader.dispose();
    }
    return image;
  }

  private static IIOMetadataNode child(Object tree, String name) {
    for (org.w3c.dom.Node n = ((IIOMetadataNode) tree).getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeName().equals(name)) {
        return (IIOMetadataNode) n;
      }
    }
    return null;
  }

  @Override
  public void dispose() {
    mFrames.clear();
  }

  @Override
  public int getWidth() {
    return mWidth;
  }

  @Override
  public int getHeight() {
    return mHeight;
  }

  @Override
  public int getFrameCount() {
    return mFrames.size();
  }

  @Override
  public int getDuration() {
    int duration = 0;
    for (Frame frame : mFrames) {
      duration += frame.durationMs;
    }
    return duration;
  }

  @Override
  public int[] getFrameDurations() {
    int[] durations = new int[mFrames.size()];
    for (int i = 0; i < durations.length; i++) {
      durations[i] = mFrames.get(i).durationMs;
    }
    return durations;
  }

  /** The NETSCAPE loop extension isn't read: every GIF loops forever. */
  @Override
  public int getLoopCount() {
    return LOOP_COUNT_INFINITE;
  }

  @Override
  public AnimatedImageFrame getFrame(int frameNumber) {
    return mFrames.get(frameNumber);
  }

  @Override
  public boolean doesRenderSupportScaling() {
    return false;
  }

  @Override
  public int getSizeInBytes() {
    int size = 0;
    for (Frame frame : mFrames) {
      size += frame.pixels.length * 4;
    }
    return size;
  }

  /** Each frame is drawn over the previous one, then disposed as the GIF says. */
  @Override
  public AnimatedDrawableFrameInfo getFrameInfo(int frameNumber) {
    Frame frame = mFrames.get(frameNumber);
    DisposalMethod disposal = DisposalMethod.DISPOSE_DO_NOT;
    if ("restoreToBackgroundColor".equals(frame.disposal)) {
      disposal = DisposalMethod.DISPOSE_TO_BACKGROUND;
    } else if ("restoreToPrevious".equals(frame.disposal)) {
      disposal = DisposalMethod.DISPOSE_TO_PREVIOUS;
    }
    return new AnimatedDrawableFrameInfo(
        frameNumber, frame.x, frame.y, frame.width, frame.height, BlendOperation.BLEND_WITH_PREVIOUS, disposal);
  }

  @Override
  public Bitmap.Config getAnimatedBitmapConfig() {
    return mDecodeBitmapConfig;
  }

  /** One decoded frame: its ARGB pixels and where it sits on the image. */
  private static class Frame implements AnimatedImageFrame {
    int x;
    int y;
    int width;
    int height;
    int durationMs;
    String disposal;
    int[] pixels;

    @Override
    public void dispose() {}

    @Override
    public void renderFrame(int width, int height, Bitmap bitmap) {
      bitmap.setPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
    }

    @Override
    public int getDurationMs() {
      return durationMs;
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public int getXOffset() {
      return x;
    }

    @Override
    public int getYOffset() {
      return y;
    }
  }
}
