<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="opt" uri="http://cj.com/opt" %><opt:compress><opt:suppress removeComments="${param.comments}"><html>
    <head>
        <title>opt example</title>
    </head>


    <body>
        <!-- greeting -->
        <p>Hello,   ${param.name}!</p>
    </body>
</html>
</opt:suppress></opt:compress>
