// The single-page app: asks the API who is signed in; on {authented: 0} goes to the CAS login.
function showInfo(info) {
	document.getElementById('info').textContent = [info.userName, info.phone, info.email].join(', ');
}
var xhr = new XMLHttpRequest();
xhr.open('GET', 'api/me');
xhr.setRequestHeader('Accept', 'application/json');
xhr.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
xhr.onload = function () {
	var answer = JSON.parse(xhr.responseText);
	if (answer.authented === 0) {
		window.location.href = answer.redirectToUrl;
	} else {
		document.getElementById('user').textContent = answer.user;
	}
};
xhr.send();
