<#-- the log pages' form: a page of entries, newest first, from start (0 = the newest); limit 0 = all -->
<form method="get" action="${base}/Admin/${model}/data">
  <label>${action.getText("label.admin.Log.start")} <input type="text" name="start" value="${(Parameters.start!"0")?html}"></label>
  <label>${action.getText("label.admin.Log.limit")} <input type="text" name="limit" value="${(Parameters.limit!"100")?html}"></label>
  <button type="submit">${action.getText("label.admin.Log.show")}</button>
</form>
