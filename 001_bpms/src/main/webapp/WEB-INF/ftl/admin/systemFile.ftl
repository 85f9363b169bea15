<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.SystemFile")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#if action.files?has_content>
<table>
<#list action.files as name>
  <tr>
    <td><a href="${base}/Admin/SystemFile/download?fileName=${name?url("UTF-8")}">${name?html}</a></td>
    <td><form method="post" action="${base}/Admin/SystemFile/delete"><input type="hidden" name="fileName" value="${name?html}"><button type="submit">${action.getText("label.admin.delete")}</button></form></td>
  </tr>
</#list>
</table>
<#else>
<p>${action.getText("message.admin.SystemFile.none")}</p>
</#if>
<h2>${action.getText("label.admin.SystemFile.upload")}</h2>
<form method="post" action="${base}/Admin/SystemFile/upload" enctype="multipart/form-data">
  <p><label>${action.getText("label.admin.SystemFile.fileName")} <input type="text" name="fileName" size="50" value="${(action.fileName!)?html}"></label></p>
  <p><label>${action.getText("label.admin.SystemFile.file")} <input type="file" name="file"></label></p>
  <p><button type="submit">${action.getText("label.admin.SystemFile.upload")}</button></p>
</form>
</@l.page>
