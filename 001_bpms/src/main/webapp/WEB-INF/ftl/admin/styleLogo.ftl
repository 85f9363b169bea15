<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.StyleLogo")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#if action.logoExists>
<p>${action.getText("message.admin.Style.Logo.exists")}</p>
<form method="post" action="${base}/Admin/StyleLogo/delete"><button type="submit">${action.getText("label.admin.delete")}</button></form>
<#else>
<p>${action.getText("message.admin.Style.Logo.none")}</p>
</#if>
<form method="post" action="${base}/Admin/StyleLogo/upload" enctype="multipart/form-data">
  <p><label>${action.getText("label.admin.StyleLogo.file")} <input type="file" name="file" accept="image/png,image/gif,image/jpeg"></label></p>
  <p><button type="submit">${action.getText("label.admin.StyleLogo.upload")}</button></p>
</form>
</@l.page>
