package com.pelvirio.bpms.core.timer;

/**
 * 期限切れ実行指定の処理を行うサービス（トランザクション範囲）。
 * 
 */
public interface WorkitemTimeoutService {

  /**
   * 期限切れワークアイテム実行の最小トランザクション範囲
   * 
   * @param workitemId
   * @throws Exception
   */
  void execute(Long workitemId) throws Exception;

}
