<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.uga.Quser.export")>
<ul>
<li><a href="${base}/UGA/QuserExport/listCsv">${action.getText("label.uga.Quser.export.csv")}</a></li>
<li><a href="${base}/UGA/QuserExport/listCsvUtf16">${action.getText("label.uga.Quser.export.csvUtf16")}</a></li>
</ul>
<p><a href="${base}/UGA/Quser/list">${action.getText("label.uga.Quser.list")}</a></p>
</@l.page>
