Subject: A message could not be received: ${(exception.node.name)!}

Event: ${(exception.node.name)!}
<#if exception.processInstanceId??>
Process instance: ${exception.processInstanceId?c}
</#if>
Error: ${(exception.error)!}
${(exception.message)!}
