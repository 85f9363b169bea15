<#-- The user's name and icon, the primary group among the user's groups, and the user's Yammer account when Yammer is set -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.user.Profile")>
<#include "/WEB-INF/ftl/user/menu.ftl">
<#if exception??><div class="error">${action.getText("validation.Quser.QuserNameExistsException")}</div></#if>
<form method="post" action="${base}/User/Profile/update" enctype="multipart/form-data">
<p><label>${action.getText("label.user.Name")} <input type="text" name="name" value="${(action.name!)?html}"></label></p>
<p><img src="${base}/User/File/get?name=usericon/${action.quser.id?c}" alt="${action.getText("label.user.Icon")}"><br>
<label>${action.getText("label.user.Icon")} <input type="file" name="icon"></label></p>
<#if action.primaryQgroupId??><input type="hidden" name="primaryQgroupId" value="${action.primaryQgroupId?c}"></#if>
<p><input type="submit" value="${action.getText("label.user.save")}"></p>
</form>
<h2>${action.getText("label.user.PrimaryQgroup")}</h2>
<form method="post" action="${base}/User/PrimaryQgroup/save">
<p><select name="qgroupId">
<#list action.quser.qgroups as g>
  <option value="${g.id?c}"<#if g.id == (action.quser.primaryQgroupId)!-1> selected</#if>>${g.name?html}</option>
</#list>
</select>
<input type="submit" value="${action.getText("label.user.save")}"></p>
</form>
<#if action.enableYammer>
<h2>${action.getText("label.user.Yammer")}</h2>
<#if action.yammerConnected>
<form method="post" action="${base}/User/Yammer/disconnect">
<p>${action.getText("message.user.Yammer.isConnected")} <input type="submit" value="${action.getText("label.user.Yammer.disconnect")}"></p>
</form>
<#else>
<form method="post" action="${base}/User/Yammer/authorize" target="_blank">
<p>${action.getText("message.user.Yammer.authorize")} <input type="submit" value="${action.getText("label.user.Yammer.authorize")}"></p>
</form>
<form method="post" action="${base}/User/Yammer/connect">
<p><label>${action.getText("label.user.Yammer.verifier")} <input type="text" name="verifier"></label>
<input type="submit" value="${action.getText("label.user.Yammer.connect")}"></p>
</form>
</#if>
</#if>
</@l.page>
