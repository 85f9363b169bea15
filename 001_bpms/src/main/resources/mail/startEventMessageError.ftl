Subject: A process could not be started by a message: ${(exception.node.name)!}

Start event: ${(exception.node.name)!}
Error: ${(exception.startEventError)!}
${(exception.message)!}
