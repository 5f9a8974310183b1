/*
 * Plays game audio through two paths: entries loaded as music are streamed one at a time through a
 * single MusicPlayer that is built on first play, while short effects are loaded into a SoundPool
 * and played from a queue drained by executor tasks. Callers register each id with load first,
 * then use play, setVolume and stop with the same id; ids never loaded are ignored. Effect
 * requests go through StreamManager, which keeps up to 18 active streams and a bounded pending
 * queue under one lock. Manual suspension and phone-call suspension are tracked as separate flags,
 * so audio resumes only once neither holds.
 */
package com.zf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zf.utils.DebugLog;
import com.zf.utils.ThreadPoolFactory;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

public class ZSoundPlayer
{
    private static final String TAG = "ZSoundPlayer";

    /**
     * Caps the SoundPool's simultaneous streams and the pending-play queue, and sizes the slot
     * table; it is also passed to ThreadPoolFactory. With 18, a 19th pending play pushes out the
     * oldest one.
     */
    private static final int STREAMS = 18;

    private AssetManager            assets          = null;
    private MusicPlayer             musicPlayer     = null;
    /**
     * Maps caller ids to what load recorded. A music entry keeps only its asset path, with 0 in
     * place of a SoundPool id. An effect entry keeps the id that SoundPool.load returned.
     */
    private Map<Integer, SoundEntry>    sounds           = new TreeMap<Integer, SoundEntry>();
    private StreamManager           streamManager   = new StreamManager();

    /**
     * The two flags are kept apart so a call ending doesn't undo a manual suspend, and the
     * reverse. They change only inside the synchronized suspend, resume and call methods, while
     * play reads them without the lock.
     */
    volatile boolean                manualSuspended = false;
    volatile boolean                suspendedByCall = false;

    public ZSoundPlayer(AssetManager assetManager)
    {
        assets = assetManager;
    }

    /**
     * Registers an id once: a second load with the same id is ignored even if its type or path
     * differs, and unknown types are dropped silently. Music is only remembered by path here,
     * while effects are handed to the SoundPool now. If opening the asset fails, the id stays
     * unregistered, so a later load can try again.
     */
    public void load(int soundId, int type, String path)
    {
        if (sounds.containsKey(soundId))
        {
            return;
        }

        switch (type)
        {
            case SoundEntry.TYPE_MUSIC:
            {
                sounds.put(soundId, new SoundEntry(0, type, path));
            }
            break;
            case SoundEntry.TYPE_SOUND_POOL:
            case SoundEntry.TYPE_SOUND_POOL_ALT:
            {
                AssetFileDescriptor fd = null;
                try
                {
                    fd = assets.openFd(path);
                    sounds.put(soundId, new SoundEntry(streamManager.loadSound(fd), type, path));
                    fd.close();
                }
                catch (Exception e)
                {
                    // The descriptor is closed here on failure. On success it is closed once the
                    // SoundPool load, which keeps its own copy, has taken it.
                    if (fd != null)
                    {
                        try
                        {
                            fd.close();
                        }
                        catch (IOException e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    /**
     * For music, only the first play after a stop builds the player, so repeated calls while a
     * player exists are ignored, even with a new loop count. Loop values below 1 become
     * Integer.MAX_VALUE. If audio is suspended at that moment, the player is built but left idle
     * until internalResume starts it. Effects are only queued here and start later on the
     * executor, with the volume applied to both channels.
     */
    public void play(int soundId, int loop, float volume)
    {
        SoundEntry sound = sounds.get(soundId);
        if (sound != null)
        {
            switch (sound.type)
            {
                case SoundEntry.TYPE_MUSIC:
                {
                    if (musicPlayer == null)
                    {
                        try
                        {
                            musicPlayer = new MusicPlayer(sound.path, assets.openFd(sound.path));
                            musicPlayer.setLoopCount(loop < 1 ? Integer.MAX_VALUE : loop);
                            if (!manualSuspended && !suspendedByCall)
                            {
                                musicPlayer.play();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                case SoundEntry.TYPE_SOUND_POOL:
                case SoundEntry.TYPE_SOUND_POOL_ALT:
                {
                    streamManager.enqueue(sound.soundId, volume, loop);
                }
                break;
            }
        }
    }

    /**
     * A music id changes the current music player's volume, whichever music entry it names, and
     * does nothing when no music player exists. An effect id changes all of its active streams and
     * still-queued plays.
     */
    public void setVolume(int soundId, float volume)
    {
        SoundEntry sound = sounds.get(soundId);
        if (sound != null)
        {
            switch (sound.type)
            {
                case SoundEntry.TYPE_MUSIC:
                {
                    setMusicVolume(volume);
                }
                break;
                case SoundEntry.TYPE_SOUND_POOL:
                case SoundEntry.TYPE_SOUND_POOL_ALT:
                {
                    streamManager.setVolume(sounds.get(soundId).soundId, volume);
                }
                break;
            }
        }
    }

    /**
     * For effects, stops at most loops instances, counting active streams first and then queued
     * requests. For music the count is ignored and the player is torn down.
     */
    public void stop(int soundId, int loops)
    {
        SoundEntry sound = sounds.get(soundId);
        if (sound != null)
        {
            switch (sound.type)
            {
                case SoundEntry.TYPE_MUSIC:
                {
                    stopMusic();
                }
                break;
                case SoundEntry.TYPE_SOUND_POOL:
                case SoundEntry.TYPE_SOUND_POOL_ALT:
                {
                    streamManager.stopSounds(sounds.get(soundId).soundId, loops);
                }
                break;
            }
        }
    }

    public void stopAllSounds()
    {
        stopMusic();
        stopAllEffects();
    }

    public void setMusicVolume(float volume)
    {
        if (musicPlayer != null)
        {
            musicPlayer.setVolume(volume);
        }
    }

    public float getMusicVolume()
    {
        return MusicPlayer.getVolume();
    }

    /**
     * Releasing and clearing the player lets the next music play build a fresh one, possibly from
     * another path.
     */
    public void stopMusic()
    {
        if (musicPlayer != null)
        {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    public void stopAllEffects()
    {
        streamManager.stopAll();
    }

    /**
     * A real pause starts only when neither flag was set. If a call already paused audio, only the
     * flag is recorded, so that callFinished will not resume.
     */
    public synchronized void suspend()
    {
        if (!manualSuspended && !suspendedByCall)
        {
            internalSuspend();
        }
        else
        {
            DebugLog.info(TAG, "already suspended");

        }
        manualSuspended = true;
    }

    /**
     * Resumes only when this manual suspend was the sole reason for the pause. While a call is
     * active, clearing the flag leaves the resume to callFinished. For example, suspend,
     * callStarted, resume, callFinished pauses once in suspend and resumes once in callFinished.
     */
    public synchronized void resume()
    {
        if (manualSuspended && !suspendedByCall)
        {
            internalResume();
        }
        else
        {
            DebugLog.info(TAG, "already resumed");
        }
        manualSuspended = false;
    }

    /**
     * A pause is entered only from the fully playing state; a call during a manual suspension just
     * sets the flag.
     */
    public synchronized void callStarted()
    {
        DebugLog.info(TAG, "callStarted");

        if (!manualSuspended && !suspendedByCall)
        {
            internalSuspend();
        }
        suspendedByCall = true;
    }

    /**
     * Resumes only if the call was the sole reason for the pause; a manual suspend still in force
     * keeps audio paused until resume.
     */
    public synchronized void callFinished()
    {
        DebugLog.info(TAG, "callFinished");

        if (!manualSuspended && suspendedByCall)
        {
            internalResume();
        }
        suspendedByCall = false;
    }

    /**
     * Effects are paused before music. Any exception from the music player is swallowed, so the
     * success message is logged either way.
     */
    private void internalSuspend()
    {
        streamManager.pause();
        try
        {
            if (musicPlayer != null)
            {
                musicPlayer.pause();
            }
        }
        catch (Exception e)
        {
        }
        DebugLog.info(TAG, "successful suspended");
    }

    /**
     * Restarts effects and reschedules their looping queued requests, then starts music. Starting
     * music here also covers a player that play built while audio was suspended.
     */
    private void internalResume()
    {
        streamManager.resume();
        try
        {
            if (musicPlayer != null)
            {
                musicPlayer.play();
            }
        }
        catch (Exception e)
        {
        }
        DebugLog.info(TAG, "successful resumed");
    }

    public int loadState(int soundId)
    {
        return soundId;
    }

    /**
     * Holds what load learned about one id. The type codes are the values that load, play,
     * setVolume and stop switch on, and the two SoundPool codes behave alike everywhere.
     */
    private class SoundEntry
    {
        public static final int TYPE_SOUND_POOL     = 0;
        public static final int TYPE_MUSIC          = 1;
        public static final int TYPE_SOUND_POOL_ALT = 2;

        public SoundEntry(int soundId, int type, String path)
        {
            this.soundId = soundId;
            this.type = type;
            this.path = path;
        }

        public int soundId;
        public int type;
        public String path;
    }

    /**
     * Owns the SoundPool and guards the pending queue, the table of active streams, the pause flag
     * and a stop generation with one lock. soundPool.play itself runs on the executor outside that
     * lock.
     */
    private static class StreamManager
    {
        /**
         * A requested effect waiting for an executor task; setVolume can still change its volume
         * before it plays.
         */
        private class QueuedPlay
        {
            public QueuedPlay(int soundId, boolean looping, float volume)
            {
                this.soundId = soundId;
                this.looping = looping;
                this.volume = volume;
            }

            public int soundId;
            public boolean looping;
            public float volume;
        }

        /**
         * Tracks one active SoundPool stream. Integer.MIN_VALUE in streamId marks the slot as
         * free, and stopAll, acquireSlot and slotsFor all test for it.
         */
        public class StreamSlot
        {
            public StreamSlot()
            {
                reset();
            }

            public void reset()
            {
                streamId = Integer.MIN_VALUE;
                soundId = Integer.MIN_VALUE;
                looping = false;
            }

            public int streamId;
            public int soundId;
            public boolean looping;
        }

        private final Object lock = new Object();
        private final StreamSlot[] slots = new StreamSlot[STREAMS];
        private final ArrayDeque<QueuedPlay> queue = new ArrayDeque<QueuedPlay>(STREAMS);
        /**
         * At most 18 streams play at once on the music audio stream; quality 0 is the default.
         */
        private final SoundPool soundPool = new SoundPool(STREAMS, AudioManager.STREAM_MUSIC, 0);
        private ThreadPoolExecutor executor = ThreadPoolFactory.createThreadPool(STREAMS, 1);
        private volatile boolean paused = false;
        /**
         * stopAll increments this, so a task that took a request before a stop can tell that the
         * stream it just started is stale.
         */
        private volatile int generation = 0;

        public StreamManager()
        {
            for (int idx = 0; idx != STREAMS; ++idx)
            {
                slots[idx] = new StreamSlot();
            }
        }

        public int loadSound(AssetFileDescriptor fd)
        {
            return soundPool.load(fd, 0);
        }

        /**
         * The queue never grows past 18 entries: when full, the oldest request is discarded before
         * the new one goes in. Any positive loop count, or -1, becomes endless looping, so loop 3
         * plays until stopped, while loop 0 plays once. Exactly one task is scheduled per call,
         * and it plays whatever request is at the head when it runs, not necessarily this one.
         */
        public void enqueue(final int soundId, final float volume, final int loop)
        {
            synchronized (lock)
            {
                if (queue.size() == STREAMS)
                {
                    queue.poll();
                }
                queue.add(new QueuedPlay(soundId, loop > 0 || loop == -1, volume));
            }
            playNext();
        }

        /**
         * autoPause pauses every active stream in the pool. The flag also makes pending tasks
         * return without touching the queue.
         */
        public void pause()
        {
            synchronized (lock)
            {
                if (!paused)
                {
                    paused = true;
                    soundPool.autoPause();
                }
            }
        }

        /**
         * Queued requests whose tasks ran during the pause have no task left, so requeueLooping
         * schedules new ones after autoResume restarts the paused streams.
         */
        public void resume()
        {
            synchronized (lock)
            {
                if (paused)
                {
                    paused = false;
                    soundPool.autoResume();
                    requeueLooping();
                }
            }
        }

        /**
         * Stops every tracked stream and drops every queued request. The generation bump makes
         * tasks that already took a request stop the stream they are about to start.
         */
        public void stopAll()
        {
            synchronized (lock)
            {
                for (StreamSlot slot : slots)
                {
                    if (slot.streamId != Integer.MIN_VALUE)
                    {
                        soundPool.stop(slot.streamId);
                        slot.reset();
                    }
                }
                queue.clear();
                ++generation;
            }
        }

        public void setVolume(int soundId, float volume)
        {
            synchronized (lock)
            {
                for (StreamSlot slot : slotsFor(soundId))
                {
                    soundPool.setVolume(slot.streamId, volume, volume);
                }
                for (QueuedPlay play : queue)
                {
                    if (play.soundId == soundId)
                    {
                        play.volume = volume;
                    }
                }
            }
        }

        /**
         * Takes matching active streams in ascending stream-id order, then matching queued
         * requests from the head. With loops 2 and three active streams of the sound, the two with
         * the lowest ids stop and nothing queued is removed. A negative count never reaches zero,
         * so every matching stream and request is removed.
         */
        public void stopSounds(int soundId, int loops)
        {
            synchronized (lock)
            {
                List<StreamSlot> stopList = slotsFor(soundId);
                // slotsFor returns a new list, so sorting it leaves the slot array in place.
                Collections.sort(stopList, new Comparator<StreamSlot>()
                {
                    @Override
                    public int compare(StreamSlot lhs, StreamSlot rhs)
                    {
                        return Integer.signum(lhs.streamId - rhs.streamId);
                    }
                });
                for (StreamSlot slot : stopList)
                {
                    if (loops == 0)
                    {
                        break;
                    }
                    --loops;

                    soundPool.stop(slot.streamId);
                    slot.reset();
                }
                for (Iterator<QueuedPlay> it = queue.iterator(); it.hasNext(); )
                {
                    if (loops == 0)
                    {
                        break;
                    }

                    QueuedPlay next = it.next();
                    if (next.soundId == soundId)
                    {
                        it.remove();
                        --loops;
                    }
                }
            }
        }

        /**
         * Keeps only looping requests, in their original order, by rotating the queue once through
         * its size, then schedules one task for each. For a queue of one-shot A, looping B and
         * one-shot C, only B remains and one task is scheduled. The caller holds the lock; the
         * scheduled tasks take it only when they run.
         */
        private void requeueLooping()
        {
            int found = 0;
            int size = queue.size();
            while (size > 0)
            {
                --size;
                final QueuedPlay play = queue.poll();
                if (!play.looping)
                {
                    continue;
                }
                queue.offer(play);
                ++found;
            }

            for (int idx = 0; idx != found; ++idx)
            {
                playNext();
            }
        }

        /**
         * Each task takes at most one request. play is called without the lock, so other calls are
         * not held up while SoundPool starts the stream.
         */
        private void playNext()
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    QueuedPlay play = null;
                    int playGeneration = 0;
                    synchronized (lock)
                    {
                        // While paused, the task leaves its play queued for resume to reconsider.
                        if (paused)
                        {
                            return;
                        }
                        play = queue.poll();
                        // Capturing the generation together with the poll ties this request to the
                        // stopAll state it was taken under.
                        playGeneration = generation;
                    }
                    if (play != null)
                    {
                        final int streamId = soundPool.play(play.soundId, play.volume, play.volume, 0, play.looping ? -1 : 0, 1);
                        // SoundPool returns 0 when it cannot start a stream, and then nothing is
                        // recorded.
                        if (streamId != 0)
                        {
                            synchronized (lock)
                            {
                                // A stopAll ran while this stream was starting, so the stream is
                                // stopped here rather than tracked.
                                if (playGeneration != generation)
                                {
                                    soundPool.stop(streamId);
                                    return;
                                }

                                StreamSlot slot = acquireSlot();
                                // When no slot was free, the stream that acquireSlot displaced is
                                // stopped, so the table matches what the pool is playing.
                                if (slot.streamId != Integer.MIN_VALUE)
                                {
                                    soundPool.stop(slot.streamId);
                                }
                                slot.streamId = streamId;
                                slot.soundId = play.soundId;
                                slot.looping = play.looping;
                            }
                        }
                    }
                }
            });
        }

        /**
         * Returns the first free slot. Otherwise it returns the non-looping stream with the lowest
         * stream id, and only when all 18 loop, the lowest stream id overall, so looping streams
         * are displaced last.
         */
        private StreamSlot acquireSlot()
        {
            StreamSlot old = null;
            StreamSlot first = null;
            for (StreamSlot slot : slots)
            {
                if (slot.streamId == Integer.MIN_VALUE)
                {
                    return slot;
                }
                if (!slot.looping)
                {
                    if (old == null || old.streamId > slot.streamId)
                    {
                        old = slot;
                    }
                }
                if (first == null || first.streamId > slot.streamId)
                {
                    first = slot;
                }
            }
            return old == null ? first : old;
        }

        /**
         * Returns a fresh list of the occupied slots that play the given SoundPool id.
         */
        private List<StreamSlot> slotsFor(int soundId)
        {
            List<StreamSlot> result = new ArrayList<StreamSlot>();
            for (StreamSlot slot : slots)
            {
                if (slot.streamId != Integer.MIN_VALUE)
                {
                    if (slot.soundId == soundId)
                    {
                        result.add(slot);
                    }
                }
            }
            return result;
        }
    }
}
