<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.GoogleDocs")>
<p>${action.getText("message.GoogleDocs.uploaded", [action.googleAppsDomain])}</p>
<p><a href="${action.documentLink?html}">${action.fileName?html}</a></p>
</@l.page>
