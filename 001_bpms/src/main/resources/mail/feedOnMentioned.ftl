Subject: ${senderName!} mentioned you

${senderName!} mentioned you:

${context!}
