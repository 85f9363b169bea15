<#-- The self-service pages, included at the top of each of them -->
<ul class="submenu">
  <li><a href="${request.contextPath}/User/Profile/edit">${action.getText("label.user.Profile")}</a></li>
  <li><a href="${request.contextPath}/User/Icon/edit">${action.getText("label.user.Icon")}</a></li>
  <li><a href="${request.contextPath}/User/Password/edit">${action.getText("label.user.Password")}</a></li>
  <li><a href="${request.contextPath}/User/Language/edit">${action.getText("label.user.Language")}</a></li>
  <li><a href="${request.contextPath}/User/Trigger/edit">${action.getText("label.user.Trigger")}</a></li>
  <li><a href="${request.contextPath}/User/FeedNotification/edit">${action.getText("label.user.FeedNotification")}</a></li>
</ul>
