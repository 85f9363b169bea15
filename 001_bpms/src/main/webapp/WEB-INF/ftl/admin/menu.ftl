<#-- The admin screens' own menu, included at the top of each admin page; sets base for the page -->
<#assign base = request.contextPath>
<ul id="adminMenu">
  <li><a href="${base}/Admin/License/list">${action.getText("label.admin.License")}</a></li>
  <li><a href="${base}/Admin/Database/list">${action.getText("label.admin.Database")}</a></li>
  <li><a href="${base}/Admin/SystemAuthority/list">${action.getText("label.admin.SystemAuthority")}</a></li>
  <li><a href="${base}/Admin/ProcessModel/list">${action.getText("label.admin.ProcessModel")}</a></li>
  <li><a href="${base}/Admin/SystemLog/list">${action.getText("label.admin.SystemLog")}</a></li>
  <li><a href="${base}/Admin/ProcessLog/list">${action.getText("label.admin.ProcessLog")}</a></li>
  <li><a href="${base}/Admin/Scheduler/list">${action.getText("label.admin.Scheduler")}</a></li>
  <li><a href="${base}/Admin/Token/listLeft">${action.getText("label.admin.Token")}</a></li>
  <li><a href="${base}/Admin/SystemStatistics/view">${action.getText("label.admin.SystemStatistics")}</a></li>
  <li><a href="${base}/Admin/FileRepository/view">${action.getText("label.admin.FileRepository")}</a></li>
  <li><a href="${base}/Admin/ItemCache/list">${action.getText("label.admin.ItemCache")}</a></li>
  <li><a href="${base}/Admin/SystemFile/list">${action.getText("label.admin.SystemFile")}</a></li>
  <li><a href="${base}/Admin/StyleLogo/view">${action.getText("label.admin.StyleLogo")}</a></li>
  <li><a href="${base}/Admin/GoogleAppsDomain/view">${action.getText("label.admin.GoogleAppsDomain")}</a></li>
  <li><a href="${base}/Admin/Saml/view">${action.getText("label.admin.Saml")}</a></li>
  <li><a href="${base}/Admin/OAuthConsumer/list">${action.getText("label.admin.OAuthConsumer")}</a></li>
  <li><a href="${base}/Admin/OAuthToken/list">${action.getText("label.admin.OAuthToken")}</a></li>
  <li><a href="${base}/Admin/YammerOAuth/input">${action.getText("label.admin.YammerOAuth")}</a></li>
  <li><a href="${base}/Refresh">${action.getText("label.admin.Refresh")}</a></li>
  <li><a href="${base}/MailQueueRefresh">${action.getText("label.admin.MailQueueRefresh")}</a></li>
</ul>
