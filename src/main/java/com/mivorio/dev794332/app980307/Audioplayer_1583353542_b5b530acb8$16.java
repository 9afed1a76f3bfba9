package com.mivorio.dev794332.app980307;

final class Audioplayer_1583353542_b5b530acb8$16
        implements ContentLoader.LoadListener
{
    final Audioplayer_1583353542_b5b530acb8 activity;
    final AudioItem item;

    Audioplayer_1583353542_b5b530acb8$16(Audioplayer_1583353542_b5b530acb8 activity, AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // Hands the load result to the activity together with the item captured here.
        Audioplayer_1583353542_b5b530acb8.access$2900(activity, item, result);
    }

    @Override
    public final void onError(String html, int errCode) {
        // Only codes -3 and -1 keep the HTML; other errors are ignored.
        if (errCode == -3 || errCode == -1) {
            activity.lastBadHtml = html;
        }
    }

}
