package com.norralia.arart.art_app.animation;

import android.media.MediaPlayer;
import android.util.SparseArray;

import com.norralia.arart.art_app.ARImageSequence;
import com.norralia.arart.art_app.ARTrackable;
import com.norralia.arart.art_app.ARTrackableSoundType;
import com.norralia.arart.utils.Event;
import com.norralia.arart.utils.FileUtils;
import com.norralia.arart.utils.LOG;
import com.norralia.arart.utils.Utils;

import java.io.IOException;

/**
 * Plays a frame sequence at its frame rate, looping back to loopStartIndex after the first pass,
 * with an optional sound player.
 */
public class ARDrawObjectPictureSequence extends ARDrawObject {
    // SEQUENCE mode
    private int mRandomIndex = -1;
    private int mSelectedSequenceIndex = 0;
    private long mLastTime = 0;
    private long mElapsedTime = 0;
    private boolean mIsFirstEnded = false;
    private int mCurrentFrameIndex = -1;
    private int mEndedPasses = 0;

    // SOUND mode
    private MediaPlayer mediaPlayer = null;
    private int loopCount = 0;
    private int numberOfLoops = 0;

    ARDrawObjectPictureSequence(ARTrackable trackable) {
        super(trackable);
    }
    @Override
    public void reset() {
        super.reset();
        // mRandomIndex keeps the last pick, which the next pick differs from.
        mSelectedSequenceIndex = 0;
        mLastTime = 0;
        mElapsedTime = 0;
        mIsFirstEnded = false;
        mCurrentFrameIndex = -1;
        mEndedPasses = 0;
    }
    @Override
    protected void update() {
        int filecount = trackable().sequenceFiles.size();
        // Picks a random sequence on the first update, differing from the previous pick when there
        // is more than one.
        if(isFirstUpdate() && filecount > 0) {
            int lastIndex = mRandomIndex;
            do {
                mRandomIndex = Utils.random(filecount);
            } while(lastIndex == mRandomIndex && filecount > 1);
            mSelectedSequenceIndex = mRandomIndex;
        }
        if(filecount == 0) return;

        // sequence
        ARImageSequence sequence = trackable().sequenceFiles.get(mSelectedSequenceIndex);

        long now = Utils.now();

        // start shoot
        if(mLastTime > 0) {
            mElapsedTime += (now - mLastTime);
        }
        mLastTime = now;

        float totalTime = (float)sequence.frameCount / sequence.frameRate;
        // Position counts passes through the sequence. For example, 30 frames at 15 fps is 2 s per
        // pass, so 3 s elapsed gives 1.5. The elapsed time restarts with each pass, which
        // mEndedPasses counts.
        float position = (mElapsedTime / 1000.0f) / totalTime;

        // keep playing until the loop count is reached (0 = endless)
        if(sequence.loopCount == 0 || mEndedPasses + position < sequence.loopCount) {
            // for loop
            if(position >= 1) mIsFirstEnded = true;

            // After the first pass, playback restarts from loopStartIndex. For example, start 10
            // of 30 offsets the position by 0.333, and reaching 1 zeros the elapsed time.
            // onDrawObjectOpenURL (open the trackable's URL) is posted on every update from then
            // on.
            if(mIsFirstEnded) {
                // back position
                float startPosition = (float)sequence.loopStartIndex / sequence.frameCount;
                position += startPosition;

                if(position >= 1) {
                    mElapsedTime = 0;
                    position = startPosition;
                    mEndedPasses++;
                }

                // playing end
                SparseArray<Object> objects = new SparseArray<Object>();
                objects.put(Event.UserInfoURLKey, trackable().urlString);
                Event.post(Event.onDrawObjectOpenURL, true, objects);
            }



            if(sequence.frameCount > 0) {
                // change texture
                int index = (int) (Math.floor(sequence.frameCount * position));
                index %= sequence.frameCount;

                if (index != mCurrentFrameIndex) {
                    mCurrentFrameIndex = index;

                    String filename = String.format(sequence.filename, mCurrentFrameIndex);

                    setTexture(loadTexture(trackable().filePath + "/" + filename));

                }
            }
        }
    }


    // SOUND
    @Override
    public void startSound() {
        // A Oneshot sound plays once; otherwise soundLoopCount sets how many completions happen
        // before release.
        boolean oneShot = trackable().soundType == ARTrackableSoundType.Oneshot;

        // if  is playing, continue
        if(mediaPlayer != null) {
            // Calling again while a player exists restarts the completion count without restarting
            // playback.
            loopCount = 0;
            numberOfLoops = oneShot ? 1 : trackable().soundLoopCount;

            return;
        }

        // select sound musci
        int filecount = trackable().soundFiles.size();
        if (filecount > 0) {
            int random = Utils.random(filecount);

            String filename = trackable().soundFiles.get(random);
            String relativePath = trackable().filePath + "/" + filename;
            String absolutePath = FileUtils.getFilePath() + "/" + trackable().filePath + "/" + filename;
            // Existence is checked on the relative path, while the player gets the absolute one.
            if(filename.length() == 0 || !FileUtils.existsFile(relativePath)) {
                return;
            }

            // start
            loopCount = 0;
            numberOfLoops = oneShot ? 1 : trackable().soundLoopCount;
            float soundVolume = trackable().soundVolume;

            mediaPlayer = new MediaPlayer();

            try {
                // set data
                mediaPlayer.setDataSource(absolutePath);

                // set volume
                mediaPlayer.setVolume(soundVolume, soundVolume);

                // set listener
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Because prepareAsync is used, playback starts here once preparation
                        // finishes.
                        mp.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Each completion counts one loop: below numberOfLoops the player starts
                        // again, and at numberOfLoops it is released so a later startSound can
                        // create a new one. A count of 0 releases after the first completion.
                        loopCount++;
                        if(numberOfLoops <= loopCount) {
                            clearMediaPlayer();
                        } else {
                            mp.start();
                        }
                    }
                });

                // prepare start
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                LOG.e("startSound: " + e);
                clearMediaPlayer();
            }
        }
    }
    @Override
    public void stopSound() {
        // For Loop sounds, stopping only sets the limit to 0, so the player is released at its
        // next completion. A Oneshot sound is left to finish.
        if(mediaPlayer != null) {
            if(trackable().soundType == ARTrackableSoundType.Loop) {
                numberOfLoops = 0;
            }
        }
    }
    private void clearMediaPlayer() {
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
