<#-- The user's icon: upload a new one or delete it -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.user.Icon")>
<#include "/WEB-INF/ftl/user/menu.ftl">
<p><img src="${base}/User/File/get?name=usericon/${action.quser.id?c}" alt="${action.getText("label.user.Icon")}"></p>
<form method="post" action="${base}/User/Icon/update" enctype="multipart/form-data">
<p><input type="file" name="file"> ${action.getText("format.file.max", ["100KB"])}</p>
<p><input type="submit" value="${action.getText("label.user.upload")}"></p>
</form>
<form method="post" action="${base}/User/Icon/delete">
<p><input type="submit" value="${action.getText("label.user.delete")}"></p>
</form>
</@l.page>
