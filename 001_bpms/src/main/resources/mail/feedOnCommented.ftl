Subject: New comments on your posts

<#list messages as message>
${message.context!}
Comments by: <#list senders[message.id?c]![] as sender>${sender}<#if sender_has_next>, </#if></#list>

</#list>
${contextPath!}
