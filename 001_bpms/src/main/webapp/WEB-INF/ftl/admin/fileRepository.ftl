<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.FileRepository")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<p>${action.getText("message.admin.FileRepository.view", [action.fileCount?c, action.totalSize, action.limitSize])?html}</p>
</@l.page>
