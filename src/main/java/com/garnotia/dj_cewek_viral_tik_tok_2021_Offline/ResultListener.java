package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

final class ResultListener implements RequestTask.Listener {
  final Audioplayer_1623979455_d80df698a2 owner;
  final AudioItem item;

  ResultListener(Audioplayer_1623979455_d80df698a2 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(RequestResult result) {
    Audioplayer_1623979455_d80df698a2.handleResult(owner, item, result);
  }

  @Override
  public final void onStatus(String error, int status) {
    // Only statuses -3 and -1 record the error text; any other status leaves lastError as it was.
    if (status == -3 || status == -1) {
      owner.lastError = error;
    }
  }

}
