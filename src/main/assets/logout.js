window.location.href = 'https://accounts.google.com/Logout';
