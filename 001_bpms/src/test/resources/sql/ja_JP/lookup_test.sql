ja_JP
