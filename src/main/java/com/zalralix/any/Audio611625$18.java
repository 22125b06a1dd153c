package com.zalralix.any;

final class Audio611625$18 implements Runnable {

    final Audio611625 audio;

    final AudioItem item;

    Audio611625$18(Audio611625 audio611625, AudioItem audioitem)
    {
        audio = audio611625;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same end state as a null result in Audio611625$17, but here access$5500 runs before the
        // fields are reset.
        audio.removeDialog(3);
        Audio611625.access$5300(audio);
        Audio611625.access$5500(audio);
        audio.trackFile = item.file;
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackDescription = "";
        audio.trackType = "";
        audio.trackDuration = item.duration;
        Audio611625.access$5100(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
