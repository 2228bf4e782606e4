package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

final class ResultListener implements PageRequest.Callback {
  final Audioplayer_1623978803_d7c42d2e70 owner;
  final AudioItem item;

  ResultListener(Audioplayer_1623978803_d7c42d2e70 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResponse(PageResponse result) {
    owner.onPageResponse(item, result);
  }

  @Override
  public final void onError(String error, int status) {
    // Only statuses -3 and -1 record the error text; any other status leaves cookie as it was.
    if (status == -3 || status == -1) {
      owner.cookie = error;
    }
  }

}
