<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.pmm.ProcessModel.upload")>
<form method="post" action="${base}/PMM/ProcessArchive/upload" enctype="multipart/form-data">
<p><label>${action.getText("label.pmm.ProcessArchive.file")} <input type="file" name="uploadFile" accept=".qar"></label></p>
<p><input type="submit" value="${action.getText("label.pmm.ProcessArchive.upload")}"></p>
</form>
<p><a href="${base}/PMM/ProcessModel/list">${action.getText("label.pmm.back")}</a></p>
</@l.page>
