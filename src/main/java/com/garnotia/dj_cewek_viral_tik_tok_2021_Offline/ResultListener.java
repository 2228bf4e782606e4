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
    // Only a timeout or an I/O error records the error text; any other status leaves lastError
    // as it was.
    if (status == PageRequest.ERROR_TIMEOUT || status == PageRequest.ERROR_IO) {
      owner.lastError = error;
    }
  }

}
