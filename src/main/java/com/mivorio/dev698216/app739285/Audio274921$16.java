package com.mivorio.dev698216.app739285;

final class Audio274921$16 implements DataLoader.LoadCallback {
    final /* synthetic */ Audio274921 outer;
    final /* synthetic */ AudioItem item;

    Audio274921$16(Audio274921 this$0, AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audio274921.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onError(String uri, int error) {
        // Only codes -3 and -1 record the failing uri on the outer object; any other code is
        // dropped silently.
        if ((error == -3) || (error == -1)) {
            this.outer.failedUri = uri;
        }
    }
}
