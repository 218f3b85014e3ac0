package com.norralia.arart.art_app;

/**
 * How a trackable is animated; the plist names one of these in "actionType".
 */
public enum ARTrackableActionType {
    None,
    PictureRamdom,
    PictureSequence,
    DistanceSequence,
    AngleSequence,
    AnglePanorama,
    TiltSequence,
    Movie
}
