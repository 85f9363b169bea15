/*
 * The live discussion field of a task form. The page calls DiscussionClient.start for each writable discussion field;
 * the server (DiscussionFacade through DWR, with reverse Ajax) calls back update_panel, clear_input and the error
 * functions. The page sets DiscussionClient.messages (error, error_finished, error_session, error_maxlength).
 */
var DiscussionClient = {
	messages: {},

	/* opens the field's discussion, then keeps this page registered for it */
	start: function(dataInstanceId, workitemId) {
		dwr.engine.setActiveReverseAjax(true);
		DiscussionFacade.init(dataInstanceId, workitemId);
		setInterval(function() {
			DiscussionFacade.refresh(dataInstanceId, workitemId);
		}, 60000);
	},

	/* posts the field's input to everyone on the discussion now */
	send: function(dataInstanceId, workitemId) {
		DiscussionFacade.addMessage(dataInstanceId, workitemId, document.getElementById("discussion-input-" + dataInstanceId).value);
	},

	update_panel: function(dataInstanceId, content) {
		var panel = document.getElementById("discussion-panel-" + dataInstanceId);
		if (panel) {
			panel.textContent = content;
		}
	},

	clear_input: function(dataInstanceId) {
		var input = document.getElementById("discussion-input-" + dataInstanceId);
		if (input) {
			input.value = "";
		}
	},

	error: function() {
		DiscussionClient.show(DiscussionClient.messages.error, false);
	},

	/* the task was finished: nothing more can be posted from this page */
	error_finished: function() {
		DiscussionClient.show(DiscussionClient.messages.error_finished, true);
	},

	/* the login session ended */
	error_session: function() {
		DiscussionClient.show(DiscussionClient.messages.error_session, true);
	},

	error_maxlength: function() {
		DiscussionClient.show(DiscussionClient.messages.error_maxlength, false);
	},

	show: function(message, closed) {
		var spans = document.querySelectorAll(".discussion-error");
		for (var i = 0; i < spans.length; i++) {
			spans[i].textContent = message;
		}
		if (closed) {
			var buttons = document.querySelectorAll(".discussion-send");
			for (var j = 0; j < buttons.length; j++) {
				buttons[j].disabled = true;
			}
		}
	}
};
