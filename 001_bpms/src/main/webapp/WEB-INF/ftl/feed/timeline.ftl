<#-- Posts of a timeline, read by the page's script from the feed API (source: its path and parameters), and a form
     that posts a message through the API (with the page's topic, if any) -->
<#macro timeline source topic="">
<form id="feedPost" method="post" action="${request.contextPath}/API/Feed/Message/add">
<p><textarea name="context" rows="3" cols="60"></textarea></p>
<#if topic?has_content><input type="hidden" name="topics" value="${topic?html}"></#if>
<p><input type="submit" value="${action.getText("label.feed.post")}"></p>
</form>
<ul id="feedTimeline"></ul>
<script>
(function() {
  var source = "${(request.contextPath + source)?js_string}";
  var list = document.getElementById("feedTimeline"), form = document.getElementById("feedPost");
  function load() {
    fetch(source, {credentials: "same-origin"}).then(function(r) { return r.json(); }).then(function(data) {
      list.innerHTML = "";
      (data.messages || []).forEach(function(m) {
        var li = document.createElement("li");
        li.textContent = m.quserName + ": " + m.context + " (" + m.timestamp + ")";
        list.appendChild(li);
      });
      if (!list.firstChild) {
        list.textContent = "${action.getText("message.feed.noPost")?js_string}";
      }
    });
  }
  form.addEventListener("submit", function(e) {
    e.preventDefault();
    fetch(form.action, {method: "POST", credentials: "same-origin", body: new URLSearchParams(new FormData(form))})
      .then(function() { form.reset(); load(); });
  });
  load();
})();
</script>
</#macro>
