package org.watermedia.api.player.videolan;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.slf4j.LoggerFactory;

/**
 * Stand-in of WaterMedia's video player: no decoding, sound or network here. It opens a local MP4
 * file, reads its size and length from the container with jcodec, and plays by the wall clock;
 * its frames are one stand-in texture.
 */
public class VideoPlayer {
    private int width;
    private int height;
    private long durationMs;
    private boolean ready;
    private boolean broken;
    private boolean stopped;
    private long playStartMs = -1;
    private int texture;

    /** The game's render thread executor: the stand-in has no frames to hand to it. */
    public VideoPlayer(Executor renderThreadEx) {
    }

    public void startPaused(URI uri) {
        // Only file URIs open here; any other makes new File throw and the player broken, where
        // WaterMedia also streams network URLs.
        try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(uri))) {
            DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta();
            width = meta.getVideoCodecMeta().getSize().getWidth();
            height = meta.getVideoCodecMeta().getSize().getHeight();
            durationMs = Math.round(meta.getTotalDuration() * 1000);
            ready = true;
        } catch (Exception e) {
            broken = true;
            LoggerFactory.getLogger("VideoPlayer").warn("Cannot open {}: {}", uri, e.toString());
        }
    }

    public void play() {
        if (ready && playStartMs < 0) playStartMs = System.currentTimeMillis();
    }

    public boolean isPlaying() {
        return playStartMs >= 0 && !stopped && !isEnded();
    }

    public boolean isPaused() {
        return ready && playStartMs < 0 && !stopped;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isEnded() {
        return playStartMs >= 0 && System.currentTimeMillis() - playStartMs >= durationMs;
    }

    public boolean isBroken() {
        return broken;
    }

    public boolean isReady() {
        return ready && !stopped;
    }

    public void setVolume(int volume) {
        // Only logged; WaterMedia's player sets the playback volume.
        LoggerFactory.getLogger("VideoPlayer").info("Volume {}", volume);
    }

    /** The texture of the current frame, or 0 while nothing is playing. */
    public int preRender() {
        if (!isPlaying() && !isPaused()) return 0;
        if (texture == 0) texture = GlStateManager._genTexture();
        return texture;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        // Only forgets the id; the texture is not deleted and nothing native is freed.
        texture = 0;
    }
}
