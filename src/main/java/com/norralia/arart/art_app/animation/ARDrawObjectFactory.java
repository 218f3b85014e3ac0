/*
 * Maps a trackable's action type to the draw object subclass that animates it.
 */
package com.norralia.arart.art_app.animation;

import com.norralia.arart.art_app.ARTrackable;

public class ARDrawObjectFactory {
    /**
     * Creates a new object on every call, and each one starts in the reset state set by its
     * constructor.
     */
    public static ARDrawObject createARDrawObject(ARTrackable trackable)
    {
        switch(trackable.actionType) {
            case PictureRamdom:
                return new ARDrawObjectPictureRamdom(trackable);

            case PictureSequence:
                return new ARDrawObjectPictureSequence(trackable);

            case DistanceSequence:
                return new ARDrawObjectDistanceSequence(trackable);

            case AngleSequence:
                return new ARDrawObjectAngleSequence(trackable);

            case AnglePanorama:
                return new ARDrawObjectAnglePanorama(trackable);

            case TiltSequence:
                return new ARDrawObjectTiltSequence(trackable);

            case Movie:
                return new ARDrawObjectMovie(trackable);

            // Other action types get no draw object, so callers must handle a null result.
            default:
                // no animation
                return null;
        }

    }
}
