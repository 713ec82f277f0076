package com.ixlerel.dev5820.app622781;

/**
 * Routes loader results for one item back to the activity.
 */
final class Audioplayer_1583763654_09a5aa9f11$16 implements AudioDataLoader.DataCallback
{

    final Audioplayer_1583763654_09a5aa9f11 activity;
    final AudioItem item;

    @Override
    public final void onData(AudioData audiodata)
    {
        activity.handleAudioData(item, audiodata);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the message in errorMessage. Every other code is
        // ignored.
        if (i == -3 || i == -1)
        {
            activity.errorMessage = s;
            return;
        } else
        {
            return;
        }
    }

    Audioplayer_1583763654_09a5aa9f11$16(Audioplayer_1583763654_09a5aa9f11 audioplayer_1583763654_09a5aa9f11, AudioItem audioitem)
    {
        activity = audioplayer_1583763654_09a5aa9f11;
        item = audioitem;
    }
}
